/*
 * Groups one BalanceItem each for money, calls, SMS and data, plus OtherParameters, under their
 * JSON names. Any section missing from the JSON stays null. BalanceItem.isValid tells whether a
 * present section has all five levels.
 */
package lv.tele2.manazz.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BalanceThresholdsResponse {

    @JsonProperty("Monetary")
    private BalanceItem monetary;
    @JsonProperty("Calls")
    private BalanceItem calls;
    @JsonProperty("SMS")
    private BalanceItem sms;
    @JsonProperty("Data")
    private BalanceItem data;
    /**
     * Holds settings that are not per-category thresholds, such as the widget refresh rate.
     */
    @JsonProperty("OtherParameters")
    private OtherParameters otherParameters;

    public BalanceItem getMonetary() {
        return monetary;
    }

    public void setMonetary(BalanceItem monetary) {
        this.monetary = monetary;
    }

    public BalanceItem getCalls() {
        return calls;
    }

    public void setCalls(BalanceItem calls) {
        this.calls = calls;
    }

    public BalanceItem getSms() {
        return sms;
    }

    public void setSms(BalanceItem sms) {
        this.sms = sms;
    }

    public BalanceItem getData() {
        return data;
    }

    public void setData(BalanceItem data) {
        this.data = data;
    }

    public OtherParameters getOtherParameters() {
        return otherParameters;
    }

    public void setOtherParameters(OtherParameters otherParameters) {
        this.otherParameters = otherParameters;
    }
}
