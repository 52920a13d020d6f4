/*
 * Join table "notificationoffer" pairing one Notification with one Offer. Each row has its own
 * generated id, and the two foreign columns hold the referenced objects' ids.
 */
package lv.tele2.manazz.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "notificationoffer")
public class NotificationOffer {

    /**
     * Constant names match the foreign columnName values below, for use in queries.
     */
    public enum Column {
        notification_id, offer_id
    }

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = "notification_id", foreign = true)
    protected Notification notification;

    @DatabaseField(columnName = "offer_id", foreign = true)
    protected Offer offer;

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    public Offer getOffer() {
        return offer;
    }

    public void setOffer(Offer offer) {
        this.offer = offer;
    }
}
