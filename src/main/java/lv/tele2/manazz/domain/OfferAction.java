package lv.tele2.manazz.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One answer the user can give to an offer; stored as JSON inside Offer.
 */
public class OfferAction {

    @JsonProperty("OfferingActionId")
    private String actionId;

    @JsonProperty("OfferingActionName")
    private String action;

    public String getActionId() {
        return actionId;
    }

    public String getAction() {
        return action;
    }
}
