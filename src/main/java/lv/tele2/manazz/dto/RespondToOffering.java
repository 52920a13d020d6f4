package lv.tele2.manazz.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The action the subscriber chose for an offer; names match OfferAction's.
 */
public class RespondToOffering {

    @JsonProperty(required = true, value = "OfferingId")
    private String offeringId;
    @JsonProperty(required = true, value = "OfferingActionId")
    private String offeringActionId;

    public String getOfferingId() {
        return offeringId;
    }

    public void setOfferingId(String offeringId) {
        this.offeringId = offeringId;
    }

    public String getOfferingActionId() {
        return offeringActionId;
    }

    public void setOfferingActionId(String offeringActionId) {
        this.offeringActionId = offeringActionId;
    }
}
