package lv.tele2.manazz.servicemock;

import lv.tele2.manazz.dto.BalanceProlongation;
import lv.tele2.manazz.dto.BalanceThresholdsResponse;
import lv.tele2.manazz.dto.GetSummaryInfo;
import lv.tele2.manazz.servicehelper.ServiceCallback;
import lv.tele2.manazz.servicehelper.SummaryInfo;
import lv.tele2.manazz.serviceimpl.ServiceLocator;

/**
 * Helper class for balance service
 */
public class BalanceServiceHelperMock
{
    /**
     * One shared mock instance serves every call, so all helper methods return data parsed from
     * the same fixed JSON strings.
     */
    private static BalanceServiceMock mock = new BalanceServiceMock();

    /**
     * Gets summary information
     *
     * @param receiver response will be delivered to this
     */
    public static void getSummaryInfo(ServiceCallback<SummaryInfo> receiver)
    {
        SummaryInfo summaryInfo = new SummaryInfo();
        // The return value is ignored; the call only forces the locator to initialise its balance
        // service, while data comes from the mock.
        ServiceLocator.getBalanceService();

        // The mock ignores the token type and token, so nulls are passed; a parse failure yields
        // null and the callback still fires with it.
        GetSummaryInfo summaryInfoResponse = mock.getSummaryInfo(null, null);
        summaryInfo.setGetSummaryInfo(summaryInfoResponse);

        BalanceProlongation balanceProlongationInfo = mock.isBalanceProlongable(null, null);
        summaryInfo.setBalanceProlongation(balanceProlongationInfo);

        BalanceThresholdsResponse thresholdsInfo = mock.returnBalanceThresholds(null, null, null);
        summaryInfo.setBalanceThresholdsResponse(thresholdsInfo);
        // The callback runs synchronously on the caller's thread, with a null second argument on
        // every path.
        receiver.onResponseReceived(summaryInfo, null);
    }

    /**
     * Gets summary information
     *
     * @param receiver response will be delivered to this
     */
    public static void reloadSummaryInfo(ServiceCallback<SummaryInfo> receiver)
    {
        SummaryInfo summaryInfo = new SummaryInfo();
        // Same as getSummaryInfo; a reload returns identical fixed data because the mock has no
        // state.
        ServiceLocator.getBalanceService();

        GetSummaryInfo summaryInfoResponse =  mock.getSummaryInfo(null, null);
        summaryInfo.setGetSummaryInfo(summaryInfoResponse);

        BalanceProlongation balanceProlongationInfo = mock.isBalanceProlongable(null,null);
        summaryInfo.setBalanceProlongation(balanceProlongationInfo);

        BalanceThresholdsResponse thresholdsInfo = mock.returnBalanceThresholds(null, null, null);
        summaryInfo.setBalanceThresholdsResponse(thresholdsInfo);

        receiver.onResponseReceived(summaryInfo, null);
    }

    /**
     * Prolongs balance
     *
     * @param receiver response will be delivered to this
     */
    public static void prolongBalance(ServiceCallback<Void> receiver)
    {
        // Completes immediately with no effect, so callers see success on every call.
        receiver.onResponseReceived(null, null);
    }

    /**
     * Refills account balance with voucher
     *
     * @param voucher    voucher id
     * @param receiver response will be delivered to this
     */
    public static void refillWithVoucher(String voucher, ServiceCallback<Void> receiver)
    {
        // The voucher argument is never read; the callback always reports success.
        receiver.onResponseReceived(null, null);
    }
}
