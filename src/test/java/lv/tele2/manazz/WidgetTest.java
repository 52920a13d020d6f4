/*
 * Places MainWidget through Robolectric's shadow widget manager, runs WidgetUpdateService and
 * reads the widget's inflated view. With a logged-in account the four bars show the balance and
 * buckets, the next refresh is scheduled, and the launch button opens the app. Without a saved
 * account the bars are hidden and a message asks the user to turn on auto-login. update advances
 * the main looper in half-second steps until the widget's progress view is gone.
 */
package lv.tele2.manazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import lv.tele2.manazz.servicehelper.MessageServiceHelper;
import lv.tele2.manazz.widget.MainWidget;
import lv.tele2.manazz.widget.WidgetUpdateService;

/** Job 26: the home-screen widget, placed through the widget host, updated by its service. */
public class WidgetTest extends AppTestBase {

    // Job 26: the widget shows the four bars of the saved account, refreshes and opens the app
    @Test
    public void job26WidgetShowsTheBars() {
        launchLoggedIn();
        // createWidget inflates the layout for a new widget and returns its id.
        int id = widgets().createWidget(MainWidget.class, R.layout.main_widget);
        update(id);
        View widget = widgets().getViewFor(id);
        assertEquals(View.GONE, widget.findViewById(R.id.widgetMessage).getVisibility());
        // The seed's values: 12.50 €, 50 min, 40 SMS, and 640.50 MB shown in whole megabytes.
        assertEquals("12.50 €", text(widget, R.id.widgetBar1text));
        assertEquals("50 MIN", text(widget, R.id.widgetBar2text));
        assertEquals("40 SMS", text(widget, R.id.widgetBar3text));
        assertEquals("640 MB", text(widget, R.id.widgetBar4text));
        // The next alarm must start the update service again about five minutes from now, within
        // two seconds either way.
        ShadowAlarmManager.ScheduledAlarm refresh = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(WidgetUpdateService.class.getName(), shadowOf(refresh.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(System.currentTimeMillis() + 5 * 60 * 1000, refresh.triggerAtTime, 2000);

        // The launch button must open MainActivity flagged as started from the widget.
        widget.findViewById(R.id.launchApp).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra(MainActivity.KEY_ACTION_LOG_WIDGET, false));
    }

    // Job 26: with no saved account the widget asks to turn on auto-login
    @Test
    public void job26WidgetWithoutSavedAccount() {
        // No subscriber at this address and no login, so no account is saved.
        server.setSubscriberIp(USER, null);
        launch();
        // Waits until the label stops coming back as its own key name, so the message checked
        // below is the loaded text.
        waitFor("the app texts", () -> !MessageServiceHelper.getMessage(R.string.WidgetNeedToEnableAutoLogin_Label)
                .equals("WidgetNeedToEnableAutoLogin_Label"));
        int id = widgets().createWidget(MainWidget.class, R.layout.main_widget);
        update(id);
        View widget = widgets().getViewFor(id);
        assertEquals(View.GONE, widget.findViewById(R.id.widgetBars).getVisibility());
        assertEquals("Ieslēdziet automātisko pieslēgšanos lietotnē", text(widget, R.id.widgetMessage));
    }

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** Runs the update service the widget started; it updates after half a second. */
    private static void update(int id) {
        runService(WidgetUpdateService.class);
        // Each round moves the main looper half a second, enough for the delayed update; the wait
        // ends once the progress view is gone.
        waitFor("the widget update", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return widgets().getViewFor(id).findViewById(R.id.widgetProgress).getVisibility() == View.GONE;
        });
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}
