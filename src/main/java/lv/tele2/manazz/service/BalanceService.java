/*
 * Declares the balance operations; each method with tokenType and token gets that authorization
 * pair from its caller, while returnBalanceThresholdsFromDB and the parameterless reads take none.
 * BalanceServiceHelper combines getSummaryInfo, isBalanceProlongable, returnBalanceThresholds and
 * getMultipleBalanceBuckets into one summary, and their stored counterparts into the last saved
 * summary.
 */
package lv.tele2.manazz.service;

import lv.tele2.manazz.dto.BalanceProlongation;
import lv.tele2.manazz.dto.BalanceThresholdsRequest;
import lv.tele2.manazz.dto.BalanceThresholdsResponse;
import lv.tele2.manazz.dto.GetAccountBalanceInfo;
import lv.tele2.manazz.dto.GetSummaryInfo;
import lv.tele2.manazz.dto.MultipleBalanceBucketsResponse;
import lv.tele2.manazz.dto.RefillWithVoucher;

/**
 * User's balance. The *FromDB methods and getMultipleBalanceBuckets() read the stored responses.
 */
public interface BalanceService {

    GetSummaryInfo getSummaryInfo(String tokenType, String token);

    BalanceThresholdsResponse returnBalanceThresholds(String tokenType, String token, BalanceThresholdsRequest request);

    MultipleBalanceBucketsResponse getMultipleBalanceBuckets(String tokenType, String token);

    BalanceProlongation isBalanceProlongable(String tokenType, String token);

    void prolongBalance(String tokenType, String token);

    void refillWithVoucher(String tokenType, String token, RefillWithVoucher voucher);

    GetSummaryInfo getSummaryInfoFromDB();

    BalanceProlongation isBalanceProlongableFromDB();

    BalanceThresholdsResponse returnBalanceThresholdsFromDB(BalanceThresholdsRequest request);

    /**
     * Overloads the token version above; only the parameter list tells this stored read from the
     * live one.
     */
    MultipleBalanceBucketsResponse getMultipleBalanceBuckets();

    GetAccountBalanceInfo getAccountBalanceInfo(String tokenType, String token);
}
