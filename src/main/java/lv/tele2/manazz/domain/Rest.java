package lv.tele2.manazz.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Stored answer of a REST request, keyed by the request.
 */
@DatabaseTable(tableName = "rest")
public class Rest {

    @DatabaseField(id = true)
    private String request;

    @DatabaseField
    private String response;

    @DatabaseField
    private Date responseReceived;

    public void setRequest(String request) {
        this.request = request;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public Date getResponseReceived() {
        return responseReceived;
    }

    public void setResponseReceived(Date responseReceived) {
        this.responseReceived = responseReceived;
    }

    public enum Column {
        request;

        public String getName() {
            return name();
        }
    }
}
