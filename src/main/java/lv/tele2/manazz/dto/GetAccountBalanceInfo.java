/*
 * Balance response whose expiration date also serves the ExpirationDate interface. The
 * second-currency balance is the only property marked not required, so it may be null.
 */
package lv.tele2.manazz.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import lv.tele2.manazz.service.ExpirationDate;

public class GetAccountBalanceInfo implements ExpirationDate {

    @JsonProperty(required = true, value = "Balance")
    private Float balance;
    @JsonProperty(required = false, value = "BalanceSecondCurrency")
    private Float balanceSecondCurrency;
    /**
     * No custom deserializer is set here, unlike the same property in GetSummaryInfo, so Jackson's
     * default date handling applies.
     */
    @JsonProperty(required = true, value = "BalanceExpirationDate")
    private Date balanceExpirationDate;

    @Override
    @JsonIgnore
    public Date getExpirationDate() {
        return balanceExpirationDate;
    }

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

}
