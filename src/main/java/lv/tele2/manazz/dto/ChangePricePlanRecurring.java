/*
 * Request body carrying a price plan ID and a recurring flag, both marked required. An unset id is
 * 0, and an unset recurring is null.
 */
package lv.tele2.manazz.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ChangePricePlanRecurring {

    @JsonProperty(required = true, value = "ID")
    private int id;

    @JsonProperty(required = true, value = "Recurring")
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
