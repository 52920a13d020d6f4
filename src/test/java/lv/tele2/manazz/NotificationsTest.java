/*
 * Simulates push messages and checks how the app shows and stores them. message builds the bundle,
 * push broadcasts it to the manifest's receiver, and receive then runs GCMExecutorService and
 * waits until both the system notification and its expiry alarm exist. Results are read from
 * several places: the shadowed NotificationManager and AlarmManager, the notification table read
 * through the database helper, and the rows of the notifications list. Alarms are told apart by
 * the intent saved in each PendingIntent. Rows are found by a recursive search for an exact,
 * visible text match.
 */
package lv.tele2.manazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import lv.tele2.manazz.daoimpl.DatabaseHelper;
import lv.tele2.manazz.daoimpl.NotificationDaoImpl;
import lv.tele2.manazz.domain.Notification;
import lv.tele2.manazz.fragment.DialogFragment;
import lv.tele2.manazz.gcm.GCMExecutorService;
import lv.tele2.manazz.util.DateUtil;

/**
 * Jobs 20 to 22: push messages reach the app through the manifest's GCMReceiver, the app's
 * services run as the system runs them, and the notifications window shows what was stored. The
 * screen is tall enough for the whole list.
 */
@Config(qualifiers = "h1000dp")
public class NotificationsTest extends AppTestBase {

    /**
     * A subscriber number distinct from the base class's USER, used where a fresh registration
     * schedules the profile reminder.
     */
    private static final String NEW_USER = "29100003";
    /**
     * Milliseconds in a minute, held as a long so products such as minutesAgo * MINUTE are
     * computed in long arithmetic.
     */
    private static final long MINUTE = 60 * 1000;

    // Job 20: the user taps the system notification and accepts the offer in the list
    @Test
    public void job20AcceptAnOffer() throws Exception {
        launchLoggedIn();
        // The offer arrives with a sixty-minute life; receive returns the system notification only
        // after its expiry alarm is also set.
        StatusBarNotification shown = receive(message("PricePlanChangeNotification", "Jauns piedāvājums", 0, 60, "OF-1001"));
        // Sending the content intent does what a tap does; the activity it starts is taken from
        // the application shadow and handed to relaunch, so the app opens the way the tap opens
        // it.
        shown.getNotification().contentIntent.send();
        relaunch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        waitFor("the notifications window", () -> screenText(activity).contains("Piedāvājums OF-1001"));
        // Showing the entry in the list must have cancelled the matching system notification.
        assertNull("the list clears the system notification", shown("Jauns piedāvājums"));
        // The accept button is looked up inside the row that shows this offer, so the right
        // offer's button is clicked when several rows carry one.
        click(find(row("Piedāvājums OF-1001"), "Pieņemt"));
        waitFor("the answered notification to leave the list", () -> !screenText(activity).contains("Jauns piedāvājums"));
        // Reaction "1" is the id that message gives the first action, Pieņemt.
        assertEquals("1", server.offerReaction("OF-1001"));
        // The balance of 12.0, against 12.5 in the decline test, shows that the server ordered the
        // offer's plan.
        assertEquals("the offer's plan is ordered", 12.0f, server.subscriber(USER).balance, 0.001f);
    }

    // Job 20: a withdrawn offer can't be answered; a declined one leaves the list
    @Test
    public void job20OfferExpiryAndDecline() {
        launchLoggedIn();
        receive(message("PricePlanChangeNotification", "Interneta piedāvājums", 0, 60, "OF-1001"));
        receive(message("BucketChangeNotification", "Vasaras piedāvājums", 0, 60, "OF-1003"));
        openList();
        waitFor("both offers", () -> screenText(activity).contains("Piedāvājums OF-1003"));
        // The cancellation names the offer in its title field. It goes through push, because
        // receive would wait for a system notification titled OF-1001.
        push(message("OfferingCancellationNotification", "OF-1001", 0, 60));
        // The broadcast alone only queues the work; the service run carries it out.
        runService(GCMExecutorService.class);
        waitFor("the offer to be withdrawn", () -> !offerStored("OF-1001"));
        assertEquals("the reminder is for this user", USER, shadowOf(reminder().operation).getSavedIntent()
                .getStringExtra(GCMExecutorService.KEY_MSISDN));

        // The withdrawn offer's row is still listed, so its accept button can be clicked. The app
        // then shows an error dialog, sends no reaction and keeps the title on screen.
        click(find(row("Piedāvājums OF-1001"), "Pieņemt"));
        assertEquals("Piedāvājums vairs nav spēkā.", closeDialog(DialogFragment.TAG_ERROR_DIALOG));
        assertNull(server.offerReaction("OF-1001"));
        assertTrue(screenText(activity).contains("Interneta piedāvājums"));

        // Reaction "2" is the second action, Atteikt; declining removes the row and leaves the
        // balance at 12.5.
        click(find(row("Piedāvājums OF-1003"), "Atteikt"));
        waitFor("the declined notification to leave the list", () -> !screenText(activity).contains("Vasaras piedāvājums"));
        assertEquals("2", server.offerReaction("OF-1003"));
        assertEquals(12.5f, server.subscriber(USER).balance, 0.001f);
    }

    // Job 20: an expired notification leaves the list and the store; a refill one shows the balance
    @Test
    public void job20ExpiredNotificationLeavesTheList() {
        launchLoggedIn();
        // Made 120 minutes ago with a 60-minute life, this message had already expired an hour
        // before it arrived.
        receive(message("LowBalanceNotification", "Vecs paziņojums", 120, 60));
        receive(message("RefillNotification", "Atlikums papildināts", 0, 60));
        openList();
        waitFor("the list", () -> screenText(activity).contains("Atlikums papildināts"));
        // The {0} in the description is filled with the balance formatted to two decimals, 12.50.
        assertTrue(screenText(activity).contains("Atlikums: 12.50 EUR"));
        assertFalse(screenText(activity).contains("Vecs paziņojums"));
        // The expired message is gone from the store, not merely hidden from the list; only the
        // refill message remains.
        assertEquals(1, stored().size());
    }

    // Job 20: the reminder row: skip drops it, fill opens the settings window; both dismiss it
    @Test
    public void job20ReminderRow() {
        // Registering without an e-mail schedules the reminder alarm that remind fires.
        registerWithoutEmail();
        remind();
        // Firing twice stores two reminder notifications, so the list shows two rows with a skip
        // button.
        remind();
        openList();
        waitFor("two reminder rows", () -> rows("Izlaist") == 2);
        // Both rows show the same title, so the first row found is the one skipped.
        click(find(row("Pabeidziet reģistrāciju"), "Izlaist"));
        // The row leaves the list at once; its removal from the store waits for the service run
        // below.
        assertEquals(1, rows("Izlaist"));
        runService(GCMExecutorService.class);
        waitFor("the skipped reminder to leave the store", () -> stored().size() == 1);

        click(find(row("Pabeidziet reģistrāciju"), "Aizpildīt"));
        runService(GCMExecutorService.class);
        // Fill opens the settings fragment, and after the service run the second reminder has left
        // the store too.
        waitFor("the settings window", () -> isShown(MainActivity.TAG_SETTINGS) && stored().isEmpty());
    }

    // Job 21: a push message is stored and shown; its alarm expires it, the user dismisses another
    @Test
    public void job21PushMessage() throws Exception {
        launchLoggedIn();
        StatusBarNotification refill = receive(message("RefillNotification", "Atlikums papildināts", 0, 60));
        StatusBarNotification low = receive(message("LowBalanceNotification", "Zems atlikums", 0, 60));
        // The system notification shows the raw description cut to its first 20 characters plus
        // "...", with {0} left unfilled, unlike the list row.
        assertEquals("Atlikums: {0} EUR, d...", refill.getNotification().extras
                .getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        assertEquals(2, stored().size());

        // The expiry alarm is matched to this notification through the id carried in its intent.
        ScheduledAlarm expiry = expiry(refill.getId());
        // Trigger time is generation time plus the 60-minute life, 3,600,000 ms; the two seconds
        // of slack cover the time the test takes to run.
        assertEquals(System.currentTimeMillis() + 60 * MINUTE, expiry.triggerAtTime, 2000);
        // Firing only delivers the alarm's intent. The service run does the expiry, which removes
        // this notification from the system and the store while the low-balance one stays.
        alarms().fireAlarm(expiry);
        idle();
        runService(GCMExecutorService.class);
        waitFor("the expired notification to go", () -> shown("Atlikums papildināts") == null && stored().size() == 1);

        // Sending the delete intent does what swiping the notification away does; after the
        // service run the dismissed notification leaves the store.
        low.getNotification().deleteIntent.send();
        idle();
        runService(GCMExecutorService.class);
        waitFor("the dismissed notification to leave the store", () -> stored().isEmpty());

        // a message made in summer carries local summer time
        Bundle summer = message("RefillNotification", "Vasaras ziņa", 0, 60);
        // The string carries its own +0300 offset. 12:00 at +0300 is 09:00 UTC, and one hour of
        // life later it is 10:00 UTC. The expected trigger therefore shows that the string's
        // offset is used, not message's usual +0200.
        summer.putString("NotificationGenerationTime", "\"2026-07-01T12:00:00.000+0300\"");
        assertEquals(Instant.parse("2026-07-01T10:00:00Z").toEpochMilli(), expiry(receive(summer).getId()).triggerAtTime);
    }

    // Job 22: seven days after registering without an e-mail the app reminds to fill the profile
    @Test
    public void job22ProfileReminder() {
        registerWithoutEmail();
        ScheduledAlarm reminder = reminder();
        // A week is 7 × 24 × 60 × 60,000 = 604,800,000 ms; a minute of slack covers the time
        // registration took.
        assertEquals(System.currentTimeMillis() + 7 * 24 * 60 * MINUTE, reminder.triggerAtTime, MINUTE);
        // After it fires, a reminder alarm is scheduled again for the same new subscriber.
        remind();
        assertEquals("the next reminder", NEW_USER, shadowOf(reminder().operation).getSavedIntent()
                .getStringExtra(GCMExecutorService.KEY_MSISDN));
        openList();
        waitFor("the reminder", () -> screenText(activity).contains("Pabeidziet reģistrāciju"));
        assertTrue(screenText(activity).contains("Aizpildiet profilu un izveidojiet paroli."));
    }

    /** A push message as GCM hands it over: made minutesAgo, living ttl minutes, with offers. */
    private static Bundle message(String type, String title, int minutesAgo, int ttl, String... offers) {
        Bundle message = new Bundle();
        // The id is derived from the title, so two messages with the same title in one test share
        // an id.
        message.putString("NotificationId", "N-" + title);
        message.putString("NotificationType", type);
        message.putString("NotificationTitle", title);
        // Each message gets this same description with the {0} and {1} placeholders.
        message.putString("NotificationDescription", "Atlikums: {0} EUR, derīgs līdz {1}");
        // The local time from formatNotifDate is given a fixed .000 fraction and a +0200 offset,
        // then wrapped in literal double quotes. With minutesAgo of 120, it is set back 7,200,000
        // ms.
        message.putString("NotificationGenerationTime", "\""
                + DateUtil.formatNotifDate(new Date(System.currentTimeMillis() - minutesAgo * MINUTE)) + ".000+0200\"");
        // The time to live is sent as a decimal string of minutes.
        message.putString("NotificationTimeToLive", "" + ttl);
        List<String> json = new ArrayList<>();
        for (String offer : offers) {
            // Each offer becomes a JSON object named "Piedāvājums " plus its id, with action 1
            // Pieņemt and action 2 Atteikt. The tests click these names and read the ids back as
            // reactions.
            json.add("{\"OfferingId\":\"" + offer + "\",\"OfferingName\":\"Piedāvājums " + offer
                    + "\",\"OfferingDescription\":\"Tikai jums\",\"OfferingActions\":["
                    + "{\"OfferingActionId\":\"1\",\"OfferingActionName\":\"Pieņemt\"},"
                    + "{\"OfferingActionId\":\"2\",\"OfferingActionName\":\"Atteikt\"}]}");
        }
        // With no offers this is an empty JSON array, [].
        message.putString("SpecialOfferings", "[" + String.join(",", json) + "]");
        return message;
    }

    /** The push message reaches the manifest's receiver. */
    private static void push(Bundle message) {
        // The GCM receive action, with the app's package as category, addresses the manifest's
        // receiver; idle then runs the queued delivery.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("lv.tele2.manazz").putExtras(message));
        idle();
    }

    /** The push message arrives and the app shows it, with its expiry alarm set. */
    private static StatusBarNotification receive(Bundle message) {
        push(message);
        runService(GCMExecutorService.class);
        String title = message.getString("NotificationTitle");
        // The wait ends only once both the notification and its expiry alarm exist, so callers can
        // read the alarm at once.
        waitFor("the system notification " + title, () -> shown(title) != null && expiry(shown(title).getId()) != null);
        return shown(title);
    }

    /**
     * Returns the first active notification whose EXTRA_TITLE equals title, or null, which lets
     * tests assert that one was removed.
     */
    private static StatusBarNotification shown(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : shadowOf(manager).getActiveNotifications()) {
            // Calling equals on the known title means a notification without a title simply does
            // not match.
            if (title.equals(shown.getNotification().extras.getString(android.app.Notification.EXTRA_TITLE))) {
                return shown;
            }
        }
        return null;
    }

    private static org.robolectric.shadows.ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * An expiry alarm is known by the action of the intent saved in its PendingIntent and by its
     * notification id extra; an alarm without that extra reads as -1.
     */
    private static ScheduledAlarm expiry(int notificationId) {
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("lv.tele2.manazz.gcm.ACTION_NOTIFICATION_EXPIRES".equals(intent.getAction())
                    && intent.getIntExtra(GCMExecutorService.NOTIFICATION_ID, -1) == notificationId) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Returns the first scheduled alarm whose saved intent has KEY_ACTION equal to
     * ACTION_REMINDER, or null if there is none.
     */
    private static ScheduledAlarm reminder() {
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra(GCMExecutorService.KEY_ACTION, -1)
                    == GCMExecutorService.ACTION_REMINDER) {
                return alarm;
            }
        }
        return null;
    }

    /** The reminder alarm goes off and the app stores a reminder notification. */
    private static void remind() {
        // The count is taken before firing, so the wait can tell that a new reminder was stored;
        // the wait also requires a reminder alarm to be set again.
        int before = stored().size();
        // Needs a scheduled reminder, such as the one registerWithoutEmail leaves.
        alarms().fireAlarm(reminder());
        idle();
        runService(GCMExecutorService.class);
        waitFor("the reminder notification", () -> stored().size() > before && reminder() != null);
    }

    /** The unregistered subscriber of this address registers with auto-login, without e-mail. */
    private void registerWithoutEmail() {
        // Binding NEW_USER to the local address lets the app detect the number on launch and offer
        // it.
        server.setSubscriberIp(NEW_USER, "127.0.0.1");
        launch();
        waitFor("the number of this address", () -> registerView(R.id.registerYourPhoneNoBody) != null
                && registerView(R.id.registerYourPhoneNoBody).isShown());
        // The terms box is ticked before registering, because the register step refuses while it
        // is unticked; auto-login is ticked as well.
        click(registerView(R.id.registerTerms));
        click(registerView(R.id.registerAutoLogin));
        click(registerView(R.id.registerAutoRegister));
        waitFor("the profile form", () -> registerView(R.id.registerProfile).isShown());
        // The profile is saved with its e-mail field left empty; the wait that follows is for the
        // reminder alarm this save schedules.
        click(registerView(R.id.profileSave));
        waitFor("the reminder alarm", () -> reminder() != null);
    }

    private View registerView(int id) {
        Fragment register = activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_REGISTRATION_DIALOG);
        // Yields null while the registration fragment or its view is missing, so waits can poll
        // before the dialog appears.
        return register != null && register.getView() != null ? register.getView().findViewById(id) : null;
    }

    private void openList() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_notifications));
        idle();
    }

    private boolean isShown(String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // isVisible requires the fragment to be added, not hidden and with its view shown, so a
        // fragment found by tag alone does not count.
        return fragment != null && fragment.isVisible();
    }

    /** The row of the notifications list that shows the text. */
    private View row(String text) {
        // Only the list's current child views are searched, so rows outside the laid-out area are
        // missed; the tall screen qualifier keeps the whole list laid out.
        ListView list = (ListView) activity.findViewById(R.id.notifications);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        // fail throws an AssertionError, so the null return after it is never reached.
        fail("no row shows " + text);
        return null;
    }

    private int rows(String text) {
        ListView list = (ListView) activity.findViewById(R.id.notifications);
        int rows = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row counts once if any visible view in it shows exactly this text; for example,
            // two reminder rows with a skip button give 2.
            rows += find(list.getChildAt(i), text) != null ? 1 : 0;
        }
        return rows;
    }

    private static View find(View view, String text) {
        // A view that is not VISIBLE stops the search for its whole subtree, so hidden buttons are
        // never returned.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Only a TextView whose whole text equals the search text matches; buttons count as
        // TextViews here.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // Because the instanceof test sits in the loop condition, a plain view runs the loop zero
        // times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The notifications the app holds. */
    private static List<Notification> stored() {
        try {
            // Reads every stored notification straight from the database helper. Exceptions are
            // wrapped unchecked so that the lambdas passed to waitFor can call it.
            return DatabaseHelper.getHelper().getDao(Notification.class).queryForAll();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean offerStored(String offeringId) {
        try {
            // A non-null offer from the app's DAO means the offer is still stored.
            return new NotificationDaoImpl().getOffer(offeringId) != null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
