/*
 * Implements the balance service by parsing fixed JSON text instead of making any calls. Summary
 * info, prolongation eligibility and balance thresholds are each deserialized with Json.toObject
 * into their DTOs. A parse failure is logged under a per-method tag, passed to ServiceErrorUtil,
 * and leaves the result null. Token arguments are ignored throughout, the prolong and refill
 * operations do nothing, and every other lookup, including each database variant, returns null.
 * BalanceServiceHelperMock calls the three parsing methods in sequence to fill one SummaryInfo.
 */
package lv.tele2.manazz.servicemock;

import android.util.Log;

import lv.tele2.manazz.dto.BalanceProlongation;
import lv.tele2.manazz.dto.BalanceThresholdsRequest;
import lv.tele2.manazz.dto.BalanceThresholdsResponse;
import lv.tele2.manazz.dto.GetAccountBalanceInfo;
import lv.tele2.manazz.dto.GetSummaryInfo;
import lv.tele2.manazz.dto.MultipleBalanceBucketsResponse;
import lv.tele2.manazz.dto.RefillWithVoucher;
import lv.tele2.manazz.service.BalanceService;
import lv.tele2.manazz.util.Json;
import lv.tele2.manazz.util.ServiceErrorUtil;

/**
 * Service which is responsible for information about User's balance
 */
public class BalanceServiceMock implements BalanceService
{
    /**
     * Log tags, one per operation, passed to Log.e when parsing fails.
     */
    private static final String GET_SUMMARY_INFO_TAG = "getSummaryInfo";
    private static final String IS_BALANCE_PROLONGABLE_TAG = "isBalanceProlongable";
    private static final String RETURN_BALANCE_THRESHOLDS_TAG = "returnBalanceThresholds";
    private static final String PROLONG_BALANCE_TAG = "prolongBalance";
    private static final String REFILL_WITH_VOUCHER_TAG = "refillWithVoucher";

    @Override
    public GetSummaryInfo getSummaryInfo(String tokenType, String token)
    {
        // Fixed response body. Json's shared mapper ignores unknown properties, so keys with no
        // matching field in GetSummaryInfo are dropped rather than failing the parse.
        String resp = "{\"Balance\":31.98,\"BalanceExpirationDate\":\"2012-12-14T00:00:00\",\"AddonDataBalance\":2948576,\"AddonDataExpirationDate\":\"2014-05-16T18:11:24\",\"AddonSecondsBalance\":1234,\"AddonSecondsBalanceExpirationDate\":\"2019-11-16T18:11:24\",\"AddonSmsBalance\":15,\"AddonSmsBalanceExpirationDate\":\"2017-11-16T18:11:24\",\"PromoDataBalance\":1900048576,\"PromoDataExpirationDate\":\"2014-11-16T18:11:24\",\"PromoSecondsBalance\":\"451\",\"PromoSecondsBalanceExpirationDate\":\"2016-11-16T18:11:24\",\"PromoSmsBalance\":100,\"PromoSmsBalanceExpirationDate\":\"2015-11-16T18:11:24\",\"PromoMoneyBalance\":1.10,\"PromoMoneyBalanceExpirationDate\":\"2014-11-16T18:11:24\",\"SimActivationDate\":\"2010-11-16T18:11:24\",\"PricePlanList\": [{\"ID\":1,\"Name\":\"Standard\",\"IsRecurring\":\"true\",\"Category\":\"priceplan\",\"Type\":\"voice\",\"ValidUntil\":\"2014-07-27T11:57:32\"},{\"ID\":2,\"Name\":\"Happy Christmas\",\"IsRecurring\":\"true\",\"Category\":\"add-on\",\"Type\":\"special-offer\",\"ValidUntil\":\"2014-01-27T11:57:32\"},{\"ID\":3,\"Name\":\"Friends\",\"IsRecurring\":\"true\",\"Category\":\"priceplan\",\"Type\":\"special-offer\",\"ValidUntil\":\"2014-03-27T11:57:32\"},{\"ID\":7,\"Name\":\"Speak more\",\"IsRecurring\":\"true\",\"Category\":\"add-on\",\"Type\":\"voice\",\"ValidUntil\":\"2014-02-27T11:57:32\"},{\"ID\":5,\"Name\":\"Plius\",\"IsRecurring\":null,\"Category\":\"ad-on\",\"Type\":\"data\",\"ValidUntil\":\"2014-06-15T10:00:02\" }]}";

        GetSummaryInfo result = null;
        // Any exception from parsing is caught here, not only IOException; result then stays null,
        // and that null is what the method returns.
        try  {
            result = Json.toObject(resp, GetSummaryInfo.class);
        } catch (Exception ex) {
            Log.e(GET_SUMMARY_INFO_TAG,"Error getting summary info");
            lv.tele2.manazz.util.ServiceErrorUtil.handlerError(ex);

        }
        return result;

    }

    @Override
    public MultipleBalanceBucketsResponse getMultipleBalanceBuckets(String tokenType, String token) {
        // Returns null, so callers must cope with a missing buckets response.
        return null;
    }

    @Override
    public BalanceProlongation isBalanceProlongable(String tokenType, String token)
    {
        // Eligibility is fixed in this string, so every call reports the same answer whatever the
        // token.
        String resp = "{\"ApplicableForProlongation\":\"false\"}";

        BalanceProlongation result = null;
        try {
            result = Json.toObject(resp, BalanceProlongation.class);
        } catch (Exception ex) {

            Log.e(IS_BALANCE_PROLONGABLE_TAG,"Error checking if MSISDN is applicable for balance prolongation");
            lv.tele2.manazz.util.ServiceErrorUtil.handlerError(ex);
        }

        return result;
    }

    /**
     * Does nothing; BalanceServiceHelperMock.prolongBalance likewise just fires its callback with
     * nulls.
     */
    @Override
    public void prolongBalance(String tokenType, String token) {
    }

    @Override
    public void refillWithVoucher(String tokenType, String token, RefillWithVoucher refill) {
    }

    /**
     * The request argument is ignored, so the same thresholds come back whatever is asked for.
     */
    @Override
    public BalanceThresholdsResponse returnBalanceThresholds(String tokenType, String token, BalanceThresholdsRequest balanceThresholdsRequest)
    {
        // Thresholds are given per category as strings, each with an Actual value alongside its
        // level bounds, plus a separate widget refresh setting.
        String resp = "[{\"Monetary\": {\"Full\": \"10\",\"ALot\": \"8\",\"Some\": \"4\",\"ALittle\": \"2\",\"Empty\": \"0\",\"Actual\": \"4.15\"}},{\"Calls\": {\"Full\": \"300\",\"ALot\": \"200\",\"Some\": \"100\", \"ALittle\": \"50\",\"Empty\": \"0\",\"Actual\": \"214.5\"}},{\"SMS\": {\"Full\": \"300\",\"ALot\": \"200\",\"Some\": \"100\",\"ALittle\": \"50\",\"Empty\": \"0\",\"Actual\": \"153\"}},{\"Data\": {\"Full\": \"1000\",\"ALot\": \"800\",\"Some\": \"400\",\"ALittle\": \"100\",\"Empty\": \"0\",\"Actual\": \"841\"}},{\"OtherParameters\": {\"WidgetRefreshRate\": \"5\"}}]";

        BalanceThresholdsResponse result = null;
        try {
            result = Json.toObject(resp,BalanceThresholdsResponse.class);
        } catch (Exception ex) {
            Log.e(RETURN_BALANCE_THRESHOLDS_TAG, "Error returning balance thresholds");
            lv.tele2.manazz.util.ServiceErrorUtil.handlerError(ex);
        }
        return result;
    }

    @Override
    public GetAccountBalanceInfo getAccountBalanceInfo(String tokenType, String token) {
        return null;
    }

    /**
     * The database-backed variants and the parameterless buckets lookup all return null, so this
     * class never supplies cached data.
     */
    @Override
    public GetSummaryInfo getSummaryInfoFromDB() {
        return null;
    }

    @Override
    public BalanceProlongation isBalanceProlongableFromDB() {
        return null;
    }

    @Override
    public BalanceThresholdsResponse returnBalanceThresholdsFromDB(BalanceThresholdsRequest balanceThresholdsRequest) {
        return null;
    }

    @Override
    public MultipleBalanceBucketsResponse getMultipleBalanceBuckets() {
        return null;
    }
}
