/*
 * Models a notification that ORMLite stores in the "notification" table, built from an Android
 * Bundle by parse. parse reads each value as a string under the KEY_* names: remote id, type name,
 * title, description, a generation time, a time to live in minutes and a JSON array of offers.
 * From these it derives generationTime and validUntil and fills the in-memory offer list.
 * specialOfferings has no @DatabaseField, so it is not stored with this row; NotificationOffer and
 * Offer link offers to a notification through foreign columns.
 */
package lv.tele2.manazz.domain;

import android.os.Bundle;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;

import lv.tele2.manazz.util.DateUtil;
import lv.tele2.manazz.util.Json;

@DatabaseTable(tableName = "notification")
public class Notification {
    public static final String REMINDER_TYPE = "lv.tele2.manazz.domain.REMINDER_TYPE";
    /**
     * Bundle keys read by parse; every value under them is read with getString.
     */
    private static final String KEY_ID = "NotificationId";
    private static final String KEY_TYPE = "NotificationType";
    private static final String KEY_TITLE = "NotificationTitle";
    private static final String KEY_DESCRIPTION = "NotificationDescription";
    private static final String KEY_GENERATIONTIME = "NotificationGenerationTime";
    private static final String KEY_TIMETOLIVE = "NotificationTimeToLive";
    private static final String KEY_OFFERINGS = "SpecialOfferings";

    /**
     * Filled by ORMLite when the row is created, so it is null before then, and getId, which
     * unboxes it to int, throws NullPointerException on an unsaved notification.
     */
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField
    private Date generationTime;

    @DatabaseField
    private String remoteId;

    @DatabaseField
    private Type type;

    @DatabaseField
    private String title;

    @DatabaseField
    private String description;

    /**
     * Derived in parse as generationTime plus the time to live; stays null when the date fails to
     * parse.
     */
    @DatabaseField
    private Date validUntil;

    private Collection<Offer> specialOfferings = new LinkedList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getGenerationTime() {
        return generationTime;
    }

    public void setGenerationTime(Date generationTime) {
        this.generationTime = generationTime;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    /**
     * Returns the held collection itself, so adding to the result changes this notification's
     * offers.
     */
    public Collection<Offer> getSpecialOfferings() {
        return specialOfferings;
    }

    /**
     * Builds a notification from push extras. Type.valueOf needs the exact constant name and
     * throws IllegalArgumentException for any other string, or NullPointerException when the key
     * is absent. Only ParseException is caught for the dates. A generation time under 20
     * characters, or a time to live that is not an integer, throws out of parse.
     */
    public static Notification parse(Bundle bundle) {
        Notification notification = new Notification();
        notification.setRemoteId(bundle.getString(KEY_ID));
        notification.setType(Notification.Type.valueOf(bundle.getString(KEY_TYPE)));
        notification.setTitle(bundle.getString(KEY_TITLE));
        notification.setDescription(bundle.getString(KEY_DESCRIPTION));
        try {
            // Skips the first character and keeps the next 19 (indexes 1 to 19). A string of 25
            // characters yields its characters 2 through 20.
            String dt = bundle.getString(KEY_GENERATIONTIME).substring(1, 20);
            notification.setGenerationTime(DateUtil.parseNotifDate(dt));
            // Time to live is in minutes: 90 gives 90 * 60 * 1000 = 5,400,000 ms past the
            // generation time. The product is long arithmetic, so long lives do not overflow.
            notification.setValidUntil(new Date(notification.getGenerationTime().getTime() + Integer.parseInt(bundle.getString(KEY_TIMETOLIVE)) * 60L * 1000));
            // Logs the raw substring and the re-formatted parsed date one after the other, so a
            // round-trip mismatch shows up in the log.
            Log.e("NOTIFDATE", "on get     " + dt);
            Log.e("NOTIFDATE", "reparsed   " + DateUtil.formatNotifDate(notification.getGenerationTime()));

        } catch (ParseException e) {
            // On a bad date, generationTime and validUntil stay null and parsing goes on with the
            // offers.
            Log.e(Notification.class.getSimpleName(), "Failed to parse date", e);
        }
        String offersJson = bundle.getString(KEY_OFFERINGS);
        Collection<Offer> offers;
        try {
            // Any IOException leaves the notification with no offers rather than failing the whole
            // parse.
            offers = Json.toCollection(offersJson, Collection.class, Offer.class);
        } catch (IOException e) {
            Log.e("Notification", "IOException parsing data", e);
            offers = new LinkedList<>();
        }
        // Guards against Json.toCollection returning null, so the empty list is kept as it is.
        if (offers != null) {
            notification.getSpecialOfferings().addAll(offers);
        }
        return notification;
    }

    public void setSpecialOfferings(Collection<Offer> specialOfferings) {
        this.specialOfferings = specialOfferings;
    }

    /**
     * Constants are spelled like the stored fields, so getName yields the column name;
     * Column.validUntil.getName() gives "validUntil".
     */
    public enum Column {
        id, remoteId, type, title, description, generationTime, validUntil;

        public String getName() {
            return name();
        }
    }

    /**
     * parse maps the Bundle's type string to one of these constants by its exact name.
     */
    public enum Type {
        PricePlanChangeNotification, BucketChangeNotification, RefillNotification, LowBalanceNotification, OfferingCancellationNotification
    }


}
