/*
 * Request body that starts a registration with one phone number, under the JSON name Msisdn and
 * marked required.
 */
package lv.tele2.manazz.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class StartRegistration {

    @JsonProperty(required = true, value = "Msisdn")
    private String msisdn;

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }
}
