/*
 * Wraps the billing language. The JSON value must match one of the constant names lv, ru or en
 * exactly to map onto Language.
 */
package lv.tele2.manazz.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BillingLanguage {

    public enum Language {
        lv, ru, en
    }

    @JsonProperty(required = true, value = "BillingLanguage")
    private Language billingLanguage;

    public Language getBillingLanguage() {
        return billingLanguage;
    }

    public void setBillingLanguage(Language billingLanguage) {
        this.billingLanguage = billingLanguage;
    }
}
