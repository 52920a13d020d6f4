/*
 * Order request body. ID is marked required and defaults to 0 when unset; Recurring is optional
 * and may stay null.
 */
package lv.tele2.manazz.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class OrderPricePlanRequest {

    @JsonProperty(required = true, value = "ID")
    private int id;
    @JsonProperty("Recurring")
    private Boolean recurring;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Boolean getRecurring() {
        return recurring;
    }

    public void setRecurring(Boolean recurring) {
        this.recurring = recurring;
    }

}
