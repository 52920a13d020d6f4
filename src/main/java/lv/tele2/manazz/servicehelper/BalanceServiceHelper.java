/*
 * Turns each balance request into a ServiceTask started by name through ServiceTaskManager, with
 * the caller's ServiceCallback handed to the task. The task's doInBackground makes the
 * BalanceService calls with the task's own token type and access token. The periodic task gathers
 * four live answers into one SummaryInfo stamped with the current time, and getLastSummaryInfo
 * builds the same SummaryInfo shape from the stored answers.
 */
package lv.tele2.manazz.servicehelper;

import java.util.Date;

import lv.tele2.manazz.ManaZZApplication;
import lv.tele2.manazz.dto.BalanceThresholdsRequest;
import lv.tele2.manazz.dto.BalanceThresholdsResponse;
import lv.tele2.manazz.dto.RefillWithVoucher;
import lv.tele2.manazz.service.BalanceService;
import lv.tele2.manazz.service.ExpireRest;
import lv.tele2.manazz.serviceimpl.ServiceLocator;

/**
 * Static entry points for balance requests; the periodic summary task is controlled by name
 * through ServiceTaskManager.
 */
public class BalanceServiceHelper {

    /**
     * Task name shared by the start in getSummaryInfoPeriodically and the stop in
     * expireSummaryInfo; both must use this same string to reach the same task.
     */
    private static final String getSummaryInfoPeriodically = "getSummaryInfoPeriodically";

    public static void getSummaryInfoPeriodically(ServiceCallback<SummaryInfo> callback) {
        ServiceTaskManager.startTask(getSummaryInfoPeriodically, 5, new ServiceTask<SummaryInfo>(callback) {
            @Override
            protected SummaryInfo doInBackground() {
                // Each read clears the expiry flag, so it is passed back before the next one and
                // all four answers come from the same state.
                boolean prevExpired = ExpireRest.peekIsRestExpired();
                BalanceService balanceService = ServiceLocator.getBalanceService();
                SummaryInfo summaryInfo = new SummaryInfo();
                summaryInfo.setGetSummaryInfo(balanceService.getSummaryInfo(getTokenType(), getAccessToken()));
                // Example: with the flag set at the start, getSummaryInfo clears it, this line
                // sets it again, and isBalanceProlongable also skips the stored responses; with
                // the flag clear at the start, each call sees it clear.
                ExpireRest.expire(prevExpired);
                summaryInfo.setBalanceProlongation(balanceService.isBalanceProlongable(getTokenType(), getAccessToken()));
                ExpireRest.expire(prevExpired);
                summaryInfo.setBalanceThresholdsResponse(balanceService.returnBalanceThresholds(getTokenType(), getAccessToken(), new BalanceThresholdsRequest()));
                ExpireRest.expire(prevExpired);
                // No restore follows the last read, so the round ends with the flag cleared, as
                // after a single ordinary read.
                summaryInfo.setMultipleBalanceBucketsResponse(balanceService.getMultipleBalanceBuckets(getTokenType(), getAccessToken()));
                // The time this round finished, taken on the device, not read from any response.
                summaryInfo.setLastUpdated(new Date());
                return summaryInfo;
            }
        });
    }

    /**
     * The summary from the stored answers, dated when they were received.
     */
    public static void getLastSummaryInfo(ServiceCallback<SummaryInfo> callback) {
        ServiceTaskManager.startTask("getLastSummaryInfo", new ServiceTask<SummaryInfo>(callback) {
            @Override
            protected SummaryInfo doInBackground() {
                BalanceService balanceService = ServiceLocator.getBalanceService();
                SummaryInfo summaryInfo = new SummaryInfo();
                // Stores the time of the stored summary, read below as lastUpdated.
                summaryInfo.setGetSummaryInfo(balanceService.getSummaryInfoFromDB());
                // Each FromDB read is the stored counterpart of the live call in the same slot of
                // the periodic task; getMultipleBalanceBuckets without a token is the stored
                // variant.
                summaryInfo.setBalanceProlongation(balanceService.isBalanceProlongableFromDB());
                summaryInfo.setBalanceThresholdsResponse(balanceService.returnBalanceThresholdsFromDB(new BalanceThresholdsRequest()));
                summaryInfo.setMultipleBalanceBucketsResponse(balanceService.getMultipleBalanceBuckets());
                summaryInfo.setLastUpdated(ManaZZApplication.getPreferences().getTmpLastUpdateDate());
                return summaryInfo;
            }
        });
    }

    /**
     * Stops the periodic task; the next getSummaryInfoPeriodically starts it again with fresh data.
     */
    public static void expireSummaryInfo() {
        ServiceTaskManager.stopTask(getSummaryInfoPeriodically);
    }

    /**
     * Returns null as a Void task; prolongation has no answer to pass on.
     */
    public static void prolongBalance(ServiceCallback<Void> callback) {
        ServiceTaskManager.startTask("prolongBalance", new ServiceTask<Void>(callback) {
            @Override
            protected Void doInBackground() {
                ServiceLocator.getBalanceService().prolongBalance(getTokenType(), getAccessToken());
                return null;
            }
        });
    }

    /**
     * The voucher is final so the anonymous task can read it; it goes into the request unchanged,
     * with no check for null or empty.
     */
    public static void refillWithVoucher(final String voucher, ServiceCallback<Void> callback) {
        ServiceTaskManager.startTask("refillWithVoucher", new ServiceTask<Void>(callback) {
            @Override
            protected Void doInBackground() {
                RefillWithVoucher request = new RefillWithVoucher();
                request.setVoucherCode(voucher);
                ServiceLocator.getBalanceService().refillWithVoucher(getTokenType(), getAccessToken(), request);
                return null;
            }
        });
    }

    /**
     * For the widget, so the answer is delivered even while the tasks are paused.
     */
    public static void getBalanceThresholds(ServiceCallback<BalanceThresholdsResponse> callback) {
        ServiceTask<BalanceThresholdsResponse> task = new ServiceTask<BalanceThresholdsResponse>(callback, false) {
            @Override
            protected BalanceThresholdsResponse doInBackground() {
                return ServiceLocator.getBalanceService().returnBalanceThresholds(getTokenType(), getAccessToken(), new BalanceThresholdsRequest());
            }
        };
        // No other task in this helper sets this flag, and it is set before startTask receives the
        // task.
        task.setIgnorePause(true);
        ServiceTaskManager.startTask("getBalanceThresholds", task);
    }
}
