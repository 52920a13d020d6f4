/*
 * Request body carrying one push token, written by Jackson under the JSON name GCMToken and marked
 * required.
 */
package lv.tele2.manazz.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SendGCMToken {

    @JsonProperty(required = true, value = "GCMToken")
    private String gcmToken;

    public String getGcmToken() {
        return gcmToken;
    }

    public void setGcmToken(String gcmToken) {
        this.gcmToken = gcmToken;
    }
}
