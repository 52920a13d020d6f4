package lv.tele2.manazz.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The subscriber found by network address; an empty instance means none was found.
 */
public class GetUserByIp {

    @JsonProperty("Msisdn")
    private String msisdn;
    @JsonProperty("IsRegistered")
    private boolean registered;

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }
}
