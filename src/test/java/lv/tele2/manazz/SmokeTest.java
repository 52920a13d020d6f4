package lv.tele2.manazz;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_LOGIN_DIALOG));
    }
}
