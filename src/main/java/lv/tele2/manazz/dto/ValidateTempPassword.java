package lv.tele2.manazz.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The phone number with the code that was sent to it by SMS.
 */
public class ValidateTempPassword {

    @JsonProperty(required = true, value = "Msisdn")
    private String msisdn;
    /**
     * Both keys are marked required; Password carries the SMS code, not the account password.
     */
    @JsonProperty(required = true, value = "Password")
    private String password;

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
