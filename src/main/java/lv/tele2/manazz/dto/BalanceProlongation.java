/*
 * Carries one Boolean flag read from "ApplicableForProlongation". It is null when the flag is
 * absent, so check for null before unboxing it.
 */
package lv.tele2.manazz.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BalanceProlongation {

    @JsonProperty("ApplicableForProlongation")
    private Boolean applicableForProlongation;

    public Boolean getApplicableForProlongation() {
        return applicableForProlongation;
    }

    public void setApplicableForProlongation(Boolean applicableForProlongation) {
        this.applicableForProlongation = applicableForProlongation;
    }
}
