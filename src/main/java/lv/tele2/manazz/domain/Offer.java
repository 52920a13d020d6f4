/*
 * Describes an offer that is both an ORMLite row in "offer" and a Jackson bean read from JSON
 * under the Offering* names. Its actions are kept in one string column as serialized JSON.
 * getActions and setActions convert between that string and a list of OfferAction on every call.
 */
package lv.tele2.manazz.domain;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import lv.tele2.manazz.util.Json;

@DatabaseTable(tableName = "offer")
public class Offer  {

    public enum Column {
        id, notification_id
    };

    /**
     * id = true makes the JSON-supplied OfferingId the primary key. It is not generated, so an
     * offer saved again with the same id names the same row.
     */
    @DatabaseField(id = true)
    @JsonProperty("OfferingId")
    private String id;

    @DatabaseField
    @JsonProperty("OfferingName")
    private String name;

    @DatabaseField
    @JsonProperty("OfferingDescription")
    private String description;

    @JsonIgnore
    @DatabaseField(foreign=true, foreignAutoRefresh=true)
    protected Notification notification;

    // offer actions stored as a serialized JSON string
    @DatabaseField
    private String actions;

    public Notification getNotification() { return notification; }

    public void setNotification(Notification notification) { this.notification = notification; }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Parses the stored string on each call, so every call returns a new list. Changes to it are
     * lost unless passed back through setActions. Jackson reads "OfferingActions" through this
     * pair.
     */
    @JsonProperty("OfferingActions")
    public List<OfferAction> getActions() {
        List<OfferAction> actionItems;
        try {
            actionItems = Json.toCollection(actions, LinkedList.class, OfferAction.class);
        } catch (IOException e) {
            Log.e(Offer.class.getSimpleName(), "failed to parse OfferActions", e);
            actionItems = new LinkedList<>();
        }

        return actionItems;
    }

    @JsonProperty("OfferingActions")
    public void setActions(List<OfferAction> actions) {
        // A failed serialization stores "[]", so the column still holds a valid, empty JSON array.
        try {
            this.actions = Json.fromObject(actions);
        } catch (IOException e) {
            Log.e(Offer.class.getSimpleName(), "failed to parse OfferActions", e);
            this.actions = "[]";
        }
    }
}
