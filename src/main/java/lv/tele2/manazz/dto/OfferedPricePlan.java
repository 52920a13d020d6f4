package lv.tele2.manazz.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A plan or add-on that may be ordered; type "postpaid" marks a postpaid offer, ordered on its web
 * page. isRecurring tells whether it may be ordered as recurring.
 */
public class OfferedPricePlan extends PricePlan {

    @JsonProperty("Price")
    private Float price;
    @JsonProperty("PriceSecondCurrency")
    private Float priceSecondCurrency;
    @JsonProperty("Description")
    private String description;
    @JsonProperty("OrderDescription")
    private String orderDescription;
    /**
     * Sort position within the category; a null one sorts last.
     */
    @JsonProperty("OrderNr")
    private Integer orderNr;
    /**
     * The web page a postpaid offer is ordered on.
     */
    @JsonProperty("PostpaidPlanURL")
    private String postpaidPlanURL;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOrderDescription() {
        return orderDescription;
    }

    public void setOrderDescription(String orderDescription) {
        this.orderDescription = orderDescription;
    }

    public Integer getOrderNr() {
        return orderNr;
    }

    public void setOrderNr(Integer orderNr) {
        this.orderNr = orderNr;
    }

    public String getPostpaidPlanURL() {
        return postpaidPlanURL;
    }

    public void setPostpaidPlanURL(String postpaidPlanURL) {
        this.postpaidPlanURL = postpaidPlanURL;
    }
}
