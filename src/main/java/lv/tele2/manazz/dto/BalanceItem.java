/*
 * Holds the threshold levels for one balance category: five levels from Full down to Empty, plus
 * the actual amount and the actual amount in a second currency. All values are boxed Floats, so
 * any value absent from the JSON stays null.
 */
package lv.tele2.manazz.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class BalanceItem {

    @JsonProperty("Full")
    private Float full;
    @JsonProperty("ALot")
    private Float aLot;
    @JsonProperty("Some")
    private Float some;
    @JsonProperty("ALittle")
    private Float aLittle;
    @JsonProperty("Empty")
    private Float empty;
    @JsonProperty("Actual")
    private Float actual;
    @JsonProperty("ActualSecondCurrency")
    private Float actualSecondCurrency;

    public Float getFull() {
        return full;
    }

    public void setFull(Float full) {
        this.full = full;
    }

    public Float getaLot() {
        return aLot;
    }

    public void setaLot(Float aLot) {
        this.aLot = aLot;
    }

    public Float getSome() {
        return some;
    }

    public void setSome(Float some) {
        this.some = some;
    }

    public Float getaLittle() {
        return aLittle;
    }

    public void setaLittle(Float aLittle) {
        this.aLittle = aLittle;
    }

    public Float getEmpty() {
        return empty;
    }

    public void setEmpty(Float empty) {
        this.empty = empty;
    }

    public Float getActual() {
        return actual;
    }

    public void setActual(Float actual) {
        this.actual = actual;
    }

    public Float getActualSecondCurrency() {
        return actualSecondCurrency;
    }

    public void setActualSecondCurrency(Float actualSecondCurrency) {
        this.actualSecondCurrency = actualSecondCurrency;
    }

    @JsonIgnore
    public boolean isValid() {
        return this.full != null && this.aLot != null && this.some != null && this.aLittle != null && this.empty != null;
    }
}
