/*
 * Holds the results of the summary, balance-prolongation, balance-threshold and balance-bucket
 * service calls, plus the time they were last updated, as a mutable bean with one getter and
 * setter per field and no other logic.
 */
package lv.tele2.manazz.servicehelper;

import java.util.Date;

import lv.tele2.manazz.dto.BalanceProlongation;
import lv.tele2.manazz.dto.BalanceThresholdsResponse;
import lv.tele2.manazz.dto.GetSummaryInfo;
import lv.tele2.manazz.dto.MultipleBalanceBucketsResponse;

public class SummaryInfo {
    /**
     * Each response field stays null until its setter is called, so a reader must handle a partly
     * filled summary.
     */
    private GetSummaryInfo getSummaryInfo;
    private BalanceProlongation balanceProlongation;
    private BalanceThresholdsResponse balanceThresholdsResponse;
    private MultipleBalanceBucketsResponse multipleBalanceBucketsResponse;
    /**
     * This class never sets it; it stays null until a caller does, and the getter returns the same
     * Date instance, so changing that object changes the stored value.
     */
    private Date lastUpdated;

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public GetSummaryInfo getGetSummaryInfo() {
        return getSummaryInfo;
    }

    public void setGetSummaryInfo(GetSummaryInfo getSummaryInfo) {
        this.getSummaryInfo = getSummaryInfo;
    }

    public BalanceProlongation getBalanceProlongation() {
        return balanceProlongation;
    }

    public void setBalanceProlongation(BalanceProlongation balanceProlongation) {
        this.balanceProlongation = balanceProlongation;
    }

    public BalanceThresholdsResponse getBalanceThresholdsResponse() {
        return balanceThresholdsResponse;
    }

    public void setBalanceThresholdsResponse(BalanceThresholdsResponse balanceThresholdsResponse) {
        this.balanceThresholdsResponse = balanceThresholdsResponse;
    }

    public MultipleBalanceBucketsResponse getMultipleBalanceBucketsResponse() {
        return multipleBalanceBucketsResponse;
    }

    public void setMultipleBalanceBucketsResponse(MultipleBalanceBucketsResponse multipleBalanceBucketsResponse) {
        this.multipleBalanceBucketsResponse = multipleBalanceBucketsResponse;
    }
}
