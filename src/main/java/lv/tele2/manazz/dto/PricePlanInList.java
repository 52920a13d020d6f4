/*
 * A PricePlan with a price and a second-currency price added. Both are boxed Floats and stay null
 * when their JSON properties are absent.
 */
package lv.tele2.manazz.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class PricePlanInList extends PricePlan implements Serializable {

    @JsonProperty("Price")
    private Float price;
    @JsonProperty("PriceSecondCurrency")
    private Float priceSecondCurrency;

    public Float getPrice() {
        return price;
    }

    public void setPrice(Float price) {
        this.price = price;
    }

    public Float getPriceSecondCurrency() {
        return priceSecondCurrency;
    }

    public void setPriceSecondCurrency(Float priceSecondCurrency) {
        this.priceSecondCurrency = priceSecondCurrency;
    }

}
