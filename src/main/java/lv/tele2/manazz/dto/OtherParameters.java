/*
 * Holds the widget refresh rate from "WidgetRefreshRate". As an int, it reads as 0 when the
 * property is absent.
 */
package lv.tele2.manazz.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class OtherParameters {

    @JsonProperty("WidgetRefreshRate")
    private int widgetRefreshRate;

    public int getWidgetRefreshRate() {
        return widgetRefreshRate;
    }

    public void setWidgetRefreshRate(int widgetRefreshRate) {
        this.widgetRefreshRate = widgetRefreshRate;
    }
}
