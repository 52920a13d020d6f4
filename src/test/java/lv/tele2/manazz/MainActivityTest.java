/*
 * Launches the activity and reads Robolectric's notification shadow to require an ongoing
 * notification with id 0 while the activity runs. It checks the title, the version text and an
 * immutable content intent, then requires that no notification 0 is left once the controller has
 * paused, stopped and destroyed the activity.
 */
package lv.tele2.manazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class MainActivityTest extends AppTestBase {

    // Job 28: the version notification shows while MainActivity runs and goes with it
    @Test
    public void job28VersionNotification() {
        launch();
        // The shadow lets the test look notifications up by id without any status bar.
        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity
                .getSystemService(Context.NOTIFICATION_SERVICE));
        Notification version = notifications.getNotification(0);
        assertEquals("My Prepaid version", version.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("1.0", version.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Ongoing is one bit in flags, so the mask tests it whatever other flags are set.
        assertTrue((version.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue("no other app can fill in its intent", version.contentIntent.isImmutable());
        // The lifecycle runs in Android's order; by the end of destroy, notification 0 must be
        // gone.
        controller.pause().stop().destroy();
        assertNull(notifications.getNotification(0));
    }
}
