package lv.tele2.manazz;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Starts the app in its host: the REST stand-in, then MainActivity under Robolectric through the
 * manifest. Prints what the screen shows once the start has settled (the seed subscriber of this
 * machine's address logs in by IP), then logs out and prints the login screen.
 * Run: mvn test -Dtest=Launch
 */
public class Launch extends AppTestBase {

    @Test
    public void start() {
        launch();
        // The login dialog must be gone and a euro sign shown, which happens only after the
        // balance loaded; printing earlier catches a half-built screen.
        waitFor("the start to settle", () -> activity.getLoginFragment().getDialog() == null
                && screenText(activity).contains("€"));
        System.out.println("===== main screen =====\n" + screenText(activity));

        // Logs out through the same menu item the action bar would pass in.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        waitFor("the login screen", () -> activity.getLoginFragment().isAdded());
        System.out.println("===== login screen =====\n" + screenText(activity));
    }
}
