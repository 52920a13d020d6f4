/*
 * Pairs the offered price plans with the price plan list in one Serializable bean; serializing it
 * succeeds only if both field values are serializable too.
 */
package lv.tele2.manazz.servicehelper;

import java.io.Serializable;

import lv.tele2.manazz.dto.GetPricePlanList;
import lv.tele2.manazz.dto.OfferedPricePlanListResponse;

public class TariffInfo implements Serializable {
    /**
     * These fields are package-private, so other classes in this package can read and write them
     * without the accessors.
     */
    OfferedPricePlanListResponse offeredPricePlans;
    GetPricePlanList pricePlanInList;

    public OfferedPricePlanListResponse getOfferedPricePlans() {
        return offeredPricePlans;
    }

    public void setOfferedPricePlans(OfferedPricePlanListResponse value) {
        this.offeredPricePlans = value;
    }

    public GetPricePlanList getPricePlanInList() {
        return pricePlanInList;
    }

    public void setPricePlanInList(GetPricePlanList value) {
        this.pricePlanInList = value;
    }
}
