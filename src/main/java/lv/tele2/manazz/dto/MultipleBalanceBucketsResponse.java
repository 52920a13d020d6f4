/*
 * Wraps a list of balance buckets passed to the constructor. The list is stored as given, not
 * copied, and the setter replaces it.
 */
package lv.tele2.manazz.dto;

import java.util.List;

public class MultipleBalanceBucketsResponse {

    List<BalanceBucket> balanceBuckets;

    public MultipleBalanceBucketsResponse(List<BalanceBucket> balanceBuckets) {
        this.balanceBuckets = balanceBuckets;
    }

    public List<BalanceBucket> getBalanceBuckets() {
        return balanceBuckets;
    }

    public void setBalanceBuckets(List<BalanceBucket> balanceBuckets) {
        this.balanceBuckets = balanceBuckets;
    }
}
