/*
 * Summary response holding the balance in two currencies, the balance expiration and SIM
 * activation dates, the data used today and the price plans. Every field is an object type, so
 * anything absent from the JSON stays null.
 */
package lv.tele2.manazz.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;

import lv.tele2.manazz.util.JsonDateTimeDeserializer;

public class GetSummaryInfo {

    @JsonProperty("Balance")
    private Float balance;
    @JsonProperty("BalanceSecondCurrency")
    private Float balanceSecondCurrency;
    /**
     * Both dates here are parsed by JsonDateTimeDeserializer rather than Jackson's default. The
     * accepted text format is whatever that class parses.
     */
    @JsonProperty("BalanceExpirationDate")
    @JsonDeserialize(using = JsonDateTimeDeserializer.class)
    private Date balanceExpirationDate;
    @JsonProperty("SimActivationDate")
    @JsonDeserialize(using = JsonDateTimeDeserializer.class)
    private Date simActivationDate;
    /**
     * BigInteger holds a usage counter of any size without overflow.
     */
    @JsonProperty("DataUsedToday")
    private BigInteger dataUsedToday;
    /**
     * Elements are read as plain PricePlan, not PricePlanInList, so this list carries no per-plan
     * price fields.
     */
    @JsonProperty("PricePlanList")
    private List<PricePlan> pricePlanList;

    public Float getBalance() {
        return balance;
    }

    public void setBalance(Float balance) {
        this.balance = balance;
    }

    public Float getBalanceSecondCurrency() {
        return balanceSecondCurrency;
    }

    public void setBalanceSecondCurrency(Float balanceSecondCurrency) {
        this.balanceSecondCurrency = balanceSecondCurrency;
    }

    public Date getBalanceExpirationDate() {
        return balanceExpirationDate;
    }

    public void setBalanceExpirationDate(Date balanceExpirationDate) {
        this.balanceExpirationDate = balanceExpirationDate;
    }

    public Date getSimActivationDate() {
        return simActivationDate;
    }

    public void setSimActivationDate(Date simActivationDate) {
        this.simActivationDate = simActivationDate;
    }

    public BigInteger getDataUsedToday() {
        return dataUsedToday;
    }

    public void setDataUsedToday(BigInteger dataUsedToday) {
        this.dataUsedToday = dataUsedToday;
    }

    public List<PricePlan> getPricePlanList() {
        return pricePlanList;
    }

    public void setPricePlanList(List<PricePlan> pricePlanList) {
        this.pricePlanList = pricePlanList;
    }

}
