/*
 * Fetches, orders and changes price plans over REST, and reads cached price plan lists from the
 * local store. Each online method runs the same sequence: build a path with UrlBuilder, open a
 * connection through restService, add the Authorization header from the token pair, optionally
 * send a JSON body, then read and parse JSON into a response type. Any exception is logged and
 * handed to ServiceErrorUtil.handlerError, and the connection is disconnected in finally. If
 * handlerError returns normally, the method returns null. The FromDB variants skip the header and
 * the network read, and parse what restService.getRestFromDb returns for the same path.
 */
package lv.tele2.manazz.serviceimpl;

import android.util.Log;

import gumi.builders.UrlBuilder;

import lv.tele2.manazz.dto.ChangePricePlanRecurring;
import lv.tele2.manazz.dto.GetPricePlanList;
import lv.tele2.manazz.dto.OfferedPricePlanListRequest;
import lv.tele2.manazz.dto.OfferedPricePlanListResponse;
import lv.tele2.manazz.dto.OrderPricePlanRequest;
import lv.tele2.manazz.dto.OrderPricePlanResponse;
import lv.tele2.manazz.service.PricePlanService;
import lv.tele2.manazz.service.RestConnection;
import lv.tele2.manazz.service.RestService;
import lv.tele2.manazz.util.Json;
import lv.tele2.manazz.util.ServiceErrorUtil;

/**
 * <p>
 * PricePlan service implementation.
 * Functionality related to retrieving and activating price plan information.
 * </p>
 */
public class PricePlanServiceImpl implements PricePlanService {

    /**
     * One RestServiceImpl per instance; its constructor opens the RestDaoImpl used for caching,
     * and each getConnection call made here overwrites its method field.
     */
    private RestService restService = new RestServiceImpl();

    /**
     * Shared log tag for the three online list methods and getPricePlanListFromDB; the
     * offered-list FromDB variant logs under its own literal tag.
     */
    private static final String GET_PRICE_PLAN_LIST_TAG = "getPricePlanList";
    private static final String ORDER_PRICE_PLAN_TAG = "orderPricePlan";
    private static final String CHANGE_PRICE_PLAN_RECURRING_TAG = "changePricePlanRecurring";

    @Override
    public GetPricePlanList getPricePlanList(String tokenType, String token) {
        RestConnection con = null;
        GetPricePlanList response = null;
        try {
            UrlBuilder urlBuilder = UrlBuilder.fromString("/userpriceplans").encodeAs("UTF-8");
            // If getConnection returned null because opening failed, the next line throws
            // NullPointerException into the catch below, and finally then finds con null and skips
            // disconnect.
            con = restService.getConnection(urlBuilder.toString(), RestService.Method.get);
            // With tokenType "Bearer" and token "abc" the value is "Bearer abc". If both are null
            // it becomes "null null", which RestServiceImpl sees in the stored header list as
            // "[null null]" and then skips the request.
            con.setRequestProperty("Authorization", tokenType + " " + token);

            // 29 is passed as maxAgeMinutes. A GET row stored by an earlier call and not judged
            // expired by DateUtil against 29 is returned without contacting the server; otherwise
            // the server is read and the row saved again.
            String json = restService.readResponse(con, 29);
            Log.d(GET_PRICE_PLAN_LIST_TAG, json);

            // Parsing sits inside the try, so malformed JSON takes the same error path as a
            // network failure.
            response = Json.toObject(json, GetPricePlanList.class);
        } catch (Exception e) {
            Log.e(GET_PRICE_PLAN_LIST_TAG, "Error getting user price plan list");
            ServiceErrorUtil.handlerError(e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return response;
    }
    
    @Override
    public OfferedPricePlanListResponse getOfferedPricePlanList(String tokenType, String token, OfferedPricePlanListRequest offeredPricePlanListRequest) {
        RestConnection con = null;
        OfferedPricePlanListResponse response = null;
        try {
            UrlBuilder urlBuilder;
            // A non-null getId() selects one plan: an id of 7 gives "/offeredpriceplans/7", while
            // null requests the whole list. A null request object throws here and goes to the
            // catch.
            if(offeredPricePlanListRequest.getId() != null) {
                urlBuilder = UrlBuilder.fromString("/offeredpriceplans/" + offeredPricePlanListRequest.getId()).encodeAs("UTF-8");
            } else {
                urlBuilder = UrlBuilder.fromString("/offeredpriceplans").encodeAs("UTF-8");
            }
            con = restService.getConnection(urlBuilder.toString(), RestService.Method.get);
            con.setRequestProperty("Authorization", tokenType + " " + token);

            String json = restService.readResponse(con, 29);
            Log.d(GET_PRICE_PLAN_LIST_TAG, json);

            response = Json.toObject(json, OfferedPricePlanListResponse.class);
        } catch (Exception e) {
            Log.e(GET_PRICE_PLAN_LIST_TAG, "Error getting offered price plan list");
            ServiceErrorUtil.handlerError(e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return response;
    }
    
    @Override
    public OfferedPricePlanListResponse getPostPaidOfferedPricePlanList(String tokenType, String token, OfferedPricePlanListRequest offeredPricePlanListRequest) {
        RestConnection con = null;
        OfferedPricePlanListResponse response = null;
        try {
            UrlBuilder urlBuilder;
            if(offeredPricePlanListRequest.getId() != null) {
                urlBuilder = UrlBuilder.fromString("/postpaidofferedpriceplans/" + offeredPricePlanListRequest.getId()).encodeAs("UTF-8");
            } else {
                urlBuilder = UrlBuilder.fromString("/postpaidofferedpriceplans").encodeAs("UTF-8");
            }
            con = restService.getConnection(urlBuilder.toString(), RestService.Method.get);
            con.setRequestProperty("Authorization", tokenType + " " + token);

            String json = restService.readResponse(con, 29);
            Log.d(GET_PRICE_PLAN_LIST_TAG, json);

            response = Json.toObject(json, OfferedPricePlanListResponse.class);
        } catch (Exception e) {
            Log.e(GET_PRICE_PLAN_LIST_TAG, "Error getting offered price plan list");
            ServiceErrorUtil.handlerError(e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return response;
    }

    @Override
    public OrderPricePlanResponse orderPricePlan(String tokenType, String token, OrderPricePlanRequest request) {
        RestConnection con = null;
        OrderPricePlanResponse response = null;
        try {
            UrlBuilder urlBuilder = UrlBuilder.fromString("/userpriceplans").encodeAs("UTF-8");
            // Same path as getPricePlanList; only the POST method separates ordering from listing
            // here.
            con = restService.getConnection(urlBuilder.toString(), RestService.Method.post);
            con.setRequestProperty("Authorization", tokenType + " " + token);

            // Must run after the Authorization header is set and before readResponse, because it
            // fixes the body length and writes the body, after which headers can no longer be
            // changed.
            restService.sendData(con, Json.fromObject(request));

            // No maxAgeMinutes argument, so the order always reaches the server, and being a POST
            // its answer is never cached.
            String json = restService.readResponse(con);
            Log.d(ORDER_PRICE_PLAN_TAG, json);

            response = Json.toObject(json, OrderPricePlanResponse.class);
        } catch (Exception e) {
            Log.e(ORDER_PRICE_PLAN_TAG, "Error ordering price plan");
            ServiceErrorUtil.handlerError(e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return response;
    }

    @Override
    public void changePricePlanRecurring(String tokenType, String token, ChangePricePlanRecurring request) {
        RestConnection con = null;
        try {
            UrlBuilder urlBuilder = UrlBuilder.fromString("/changepprecurring").encodeAs("UTF-8");
            con = restService.getConnection(urlBuilder.toString(), RestService.Method.post);
            con.setRequestProperty("Authorization", tokenType + " " + token);

            restService.sendData(con, Json.fromObject(request));

            // Nothing is parsed or returned. validateServerResponse, run on the connection after
            // the body is written, is the only outcome check, and anything it throws goes to the
            // catch.
            ServiceErrorUtil.validateServerResponse(con);
        } catch (Exception e) {
            Log.e(CHANGE_PRICE_PLAN_RECURRING_TAG, "Error ordering price plan");
            ServiceErrorUtil.handlerError(e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    @Override
    public GetPricePlanList getPricePlanListFromDB() {
        RestConnection con = null;
        GetPricePlanList response = null;
        try {
            UrlBuilder urlBuilder = UrlBuilder.fromString("/userpriceplans").encodeAs("UTF-8");
            con = restService.getConnection(urlBuilder.toString(), RestService.Method.get);

            // Reads the stored row for this GET instead of the network, with no Authorization
            // header set. false leaves the last-update preference untouched, and an empty string
            // comes back when nothing is stored.
            String json = restService.getRestFromDb(con, false);
            Log.d(GET_PRICE_PLAN_LIST_TAG, json);

            response = Json.toObject(json, GetPricePlanList.class);

        } catch (Exception e) {
            Log.e(GET_PRICE_PLAN_LIST_TAG, "Error getting user price plan list");
            ServiceErrorUtil.handlerError(e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return response;
    }
    
    @Override
    public OfferedPricePlanListResponse getOfferedPricePlanListFromDB(OfferedPricePlanListRequest offeredPricePlanListRequest) {
        RestConnection con = null;
        OfferedPricePlanListResponse response = null;
        try {
            UrlBuilder urlBuilder;
            if(offeredPricePlanListRequest.getId() != null) {
                // Builds the same path as getOfferedPricePlanList, so the stored lookup uses the
                // same URL as the online fetch that saved it.
                urlBuilder = UrlBuilder.fromString("/offeredpriceplans/" + offeredPricePlanListRequest.getId()).encodeAs("UTF-8");
            } else {
                urlBuilder = UrlBuilder.fromString("/offeredpriceplans").encodeAs("UTF-8");
            }
            con = restService.getConnection(urlBuilder.toString(), RestService.Method.get);

            String json = restService.getRestFromDb(con, false);
            Log.d("infoFromDB", json);

            response = Json.toObject(json, OfferedPricePlanListResponse.class);
        } catch (Exception e) {
            Log.e("infoFromDB", "Error getting offered price plan list");
            ServiceErrorUtil.handlerError(e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return response;
    }
}
