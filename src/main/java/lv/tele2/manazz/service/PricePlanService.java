/*
 * Declares price-plan calls that each take the caller's token type and token, plus two FromDB
 * reads that take none. Both offered-plan lists, the live one and the stored one, take an
 * OfferedPricePlanListRequest and return OfferedPricePlanListResponse, as does the post-paid
 * variant; ordering answers with its own response type, while changing the recurring setting
 * returns nothing.
 */
package lv.tele2.manazz.service;

import lv.tele2.manazz.dto.ChangePricePlanRecurring;
import lv.tele2.manazz.dto.GetPricePlanList;
import lv.tele2.manazz.dto.OfferedPricePlanListRequest;
import lv.tele2.manazz.dto.OfferedPricePlanListResponse;
import lv.tele2.manazz.dto.OrderPricePlanRequest;
import lv.tele2.manazz.dto.OrderPricePlanResponse;

/**
 * User's and offered price plans.
 */
public interface PricePlanService {

    GetPricePlanList getPricePlanList(String tokenType, String token);

    OfferedPricePlanListResponse getOfferedPricePlanList(String tokenType, String token, OfferedPricePlanListRequest offeredPricePlanListRequest);

    OfferedPricePlanListResponse getPostPaidOfferedPricePlanList(String tokenType, String token, OfferedPricePlanListRequest offeredPricePlanListRequest);

    OrderPricePlanResponse orderPricePlan(String tokenType, String token, OrderPricePlanRequest request);

    void changePricePlanRecurring(String tokenType, String token, ChangePricePlanRecurring request);

    GetPricePlanList getPricePlanListFromDB();

    OfferedPricePlanListResponse getOfferedPricePlanListFromDB(OfferedPricePlanListRequest offeredPricePlanListRequest);
}
