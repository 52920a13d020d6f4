/*
 * Drives the balance tab end to end against the test REST server. Each test logs in, waits in
 * waitForSummary, then compares what the screen draws with fixed expectations. List rows are read
 * through the list's adapter (childView, and rows from the base class), and bars through bar,
 * which turns each section's background drawable into a letter. Server state is changed between
 * refreshes to see the screen follow it, and is read back to check that an action reached the
 * server.
 */
package lv.tele2.manazz;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import lv.tele2.manazz.daoimpl.DatabaseHelper;
import lv.tele2.manazz.domain.Rest;
import lv.tele2.manazz.dto.BalanceItem;
import lv.tele2.manazz.fragment.DialogFragment;
import lv.tele2.manazz.view.ServiceBar;

/**
 * The balance tab (jobs 11–14): SummaryFragment on MainActivity's first tab.
 */
public class SummaryTest extends AppTestBase {

    /**
     * Tag by which the prolong confirmation dialog is looked up in the fragment manager; it must
     * equal the tag the app shows that dialog under, or the lookup returns null.
     */
    private static final String TAG_PROLONG_CONFIRM = "lv.tele2.manazz.fragment.TAG_PROLONG_CONFIRM";

    // Job 11: balance summary with its bars, plan, balance, buckets, SIM info and last update; refresh.
    @Test
    public void job11_balanceSummary() {
        launchLoggedIn();
        waitForSummary();

        assertEquals("29100001", text(R.id.phoneNo));
        // Only the shape of the timestamp is checked, since its value is the time the answer
        // arrived; the message argument prints the actual text on failure.
        assertTrue(text(R.id.lastUpdate), text(R.id.lastUpdate).matches("Atjaunots \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
        // A balance of 12.50 lies between the 10 and 20 thresholds listed in balance(), so the
        // lower one, 10, lights three yellow sections.
        assertEquals("-YYY", bar(R.id.summaryMonetaryBar));
        assertEquals("---R", bar(R.id.summaryCallsBar));
        assertEquals("---R", bar(R.id.summarySMSBar));
        assertEquals("--YY", bar(R.id.summaryDataBar));
        // The expected rows carry <date> in place of dates, so they do not depend on today; each
        // Ls figure is about 0.7028 times the euro one, e.g. 12.50 gives 8.79.
        assertEquals(asList(
                "Tarifs Standarts",
                "  Standarts <date>",
                "  Internets 1 GB <date>",
                "Atlikums € 12.50 Ls 8.79",
                "  Derīgs līdz <date> Pagarināt (off)",
                "Šodien",
                "  Šodien izmantots 150 MB",
                "Atlikumi",
                "  Minūtes 50 min",
                "  Internets 640.50 MB",
                "  SMS 40 SMS",
                "  Bonuss 1.50 €",
                "SIM karte",
                "  Aktivizēta <date>"), rows(list()));

        // 7.50 lies between the 5 and 10 thresholds, so after the refresh the monetary bar drops
        // from -YYY to --YY, and 7.50 × 0.7028 gives Ls 5.27.
        synchronized (server) { // calls made meanwhile
            server.subscriber(USER).balance = 7.5f;
        }
        refresh();
        waitFor("the refreshed summary", () -> rows(list()).contains("Atlikums € 7.50 Ls 5.27"));
        assertEquals("--YY", bar(R.id.summaryMonetaryBar));

        // With the plan list emptied the summary must still load; the new balance row, 5.00 and Ls
        // 3.51, is what shows it was redrawn.
        synchronized (server) { // no plan left
            server.subscriber(USER).plans.clear();
            server.subscriber(USER).balance = 5f;
        }
        refresh();
        waitFor("the summary without plans", () -> rows(list()).contains("Atlikums € 5.00 Ls 3.51"));
    }

    // Job 12: stored summary when the server can't be reached.
    @Test
    public void job12_storedSummaryWhenServerUnreachable() throws Exception {
        launchLoggedIn();
        waitForSummary();
        Date stored = new Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        Dao<Rest, String> answers = DatabaseHelper.getHelper().getDao(Rest.class);
        // The update builder has no where clause, so every stored answer is stamped as received
        // two days before now.
        UpdateBuilder<Rest, String> update = answers.updateBuilder();
        update.updateColumnValue("responseReceived", stored);
        update.update();
        // With the server stopped the refresh cannot reach it, so only the stored answers are left
        // to show.
        server.stop();

        refresh();
        // The last-update line must show the stored time rather than the refresh time, in the same
        // dd.MM.yyyy HH:mm form as job 11.
        String lastUpdate = "Atjaunots " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(stored);
        waitFor("the stored summary", () -> text(R.id.lastUpdate).equals(lastUpdate));
        // The unreachable-server error dialog still appears and is closed, while the stored
        // balance and bucket rows stay on screen.
        assertEquals("Serveris nav sasniedzams. Mēģiniet vēlāk.", closeDialog(DialogFragment.TAG_ERROR_DIALOG));
        assertTrue(rows(list()).contains("Atlikums € 12.50 Ls 8.79"));
        assertTrue(rows(list()).contains("  SMS 40 SMS"));
    }

    // Job 13: prolong the balance validity through the confirmation dialog.
    @Test
    public void job13_prolongBalance() {
        // A second subscriber with a small balance, logged in by number and password instead of
        // through the saved account.
        launchAs("29100002", "Parole456");
        waitForSummary();
        assertTrue(rows(list()).contains("Atlikums € 0.80 Ls 0.56"));

        // The prolong button sits in the first child row of the balance group.
        click(childView("Atlikums", 0).findViewById(R.id.prolongButton));
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG_PROLONG_CONFIRM);
        assertEquals("Pagarināt atlikuma derīgumu par 30 dienām par 0,50 EUR?", confirm.getMessageView().getText().toString());
        // Approving sends the prolong request; the 0.50 charge takes 0.80 down to 0.30, Ls 0.21.
        click(confirm.getApproveButton());

        waitFor("the prolonged balance", () -> rows(list()).contains("Atlikums € 0.30 Ls 0.21"));
        assertEquals("Atlikuma derīgums pagarināts", ShadowToast.getTextOfLatestToast());
        // Once prolonged, the button is disabled on the redrawn row.
        assertFalse(childView("Atlikums", 0).findViewById(R.id.prolongButton).isEnabled());
    }

    // Job 14: refill with a 13-digit voucher code.
    @Test
    public void job14_refillWithVoucher() {
        launchLoggedIn();
        waitForSummary();

        // The refill button must make the code field visible before a code can be typed.
        click(activity.findViewById(R.id.refillButton));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.refillCodeTextLayout).getVisibility());
        ((TextView) activity.findViewById(R.id.refillCodeText)).setText("1234567890123");
        click(activity.findViewById(R.id.submitRefillButton));

        // The code field hides again when the refill succeeds, which is what the wait keys on.
        waitFor("the refill", () -> activity.findViewById(R.id.refillCodeTextLayout).getVisibility() == View.GONE);
        assertEquals("Atlikums papildināts", ShadowToast.getTextOfLatestToast());
        // The refill adds 5.00 (12.50 becomes 17.50, Ls 12.30), read after a refresh.
        refresh();
        waitFor("the new balance", () -> rows(list()).contains("Atlikums € 17.50 Ls 12.30"));
    }

    /** Refill rules: only a 13-digit code can be sent; a used or unknown code is refused. */
    @Test
    public void voucherCodeRules() {
        launchLoggedIn();
        waitForSummary();
        click(activity.findViewById(R.id.refillButton));
        TextView code = activity.findViewById(R.id.refillCodeText);
        View submit = activity.findViewById(R.id.submitRefillButton);

        // Only exactly 13 digits enable submit; one digit short or one over leaves it disabled.
        code.setText("123456789012");
        assertFalse("12 digits", submit.isEnabled());
        code.setText("12345678901234");
        assertFalse("14 digits", submit.isEnabled());

        // Both codes have the right length but are refused with different messages; the form stays
        // open and the server's balance stays 12.50.
        code.setText("9999999999999");
        click(submit);
        assertEquals("Šī karte jau ir izmantota.", closeDialog(DialogFragment.TAG_ERROR_DIALOG));
        code.setText("1111111111111");
        click(submit);
        assertEquals("Nepareizs kartes kods.", closeDialog(DialogFragment.TAG_ERROR_DIALOG));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.refillCodeTextLayout).getVisibility());
        assertEquals(12.5f, server.subscriber(USER).balance, 0.001f);
    }

    /** view.ServiceBar: a balance between two thresholds lights the lower one; at a threshold, that one. */
    @Test
    public void serviceBarLevels() {
        // Only the bar view is needed, so the summary is not awaited; setValue drives the bar
        // directly with items from balance().
        launchLoggedIn();
        ServiceBar bar = activity.findViewById(R.id.summaryMonetaryBar);
        // -1 is below empty and 0 equals it, both greying the icon; 1 lies between 0 and 2, so all
        // grey with the icon on; 4.99 gives one red; 5 two yellow; 10 and 19.99 three yellow; 20
        // and above four green.
        String[][] cases = {
                {"-1", "---- off"}, {"0", "---- off"}, {"1", "----"}, {"2", "---R"}, {"4.99", "---R"},
                {"5", "--YY"}, {"10", "-YYY"}, {"19.99", "-YYY"}, {"20", "GGGG"}, {"500", "GGGG"}};
        for (String[] each : cases) {
            bar.setValue(balance(Float.valueOf(each[0])));
            assertEquals(each[0], each[1], bar(R.id.summaryMonetaryBar));
        }
        // A missing actual amount, a missing threshold or no item at all each give the greyed,
        // empty bar.
        bar.setValue(balance(null));
        assertEquals("no actual", "---- off", bar(R.id.summaryMonetaryBar));
        BalanceItem noThreshold = balance(15f);
        noThreshold.setaLittle(null);
        bar.setValue(noThreshold);
        assertEquals("a threshold missing", "---- off", bar(R.id.summaryMonetaryBar));
        bar.setValue((BalanceItem) null);
        assertEquals("nothing", "---- off", bar(R.id.summaryMonetaryBar));
    }

    /** The seed's Monetary thresholds (0, 2, 5, 10, 20) with this actual amount. */
    private static BalanceItem balance(Float actual) {
        // A new item on each call, so a test may null one threshold without touching the others.
        BalanceItem item = new BalanceItem();
        item.setEmpty(0f);
        item.setaLittle(2f);
        item.setSome(5f);
        item.setaLot(10f);
        item.setFull(20f);
        item.setActual(actual);
        return item;
    }

    /** Starts the app with nobody at this address and logs in with number and password. */
    private void launchAs(String msisdn, String password) {
        // The subscriber's address is cleared so the app shows the login form instead of logging
        // in by itself.
        server.setSubscriberIp(USER, null);
        launch();
        // Typing waits until the login fragment has a view and its body is visible.
        waitFor("the login form", () -> activity.getLoginFragment().getView() != null
                && loginView(R.id.loginLoginBody).getVisibility() == View.VISIBLE);
        logIn(msisdn, password);
        // Logged in and the login dialog gone, so the next screen is the summary.
        waitFor("login", () -> ManaZZApplication.getAccountManager().isUserLoggedIn()
                && activity.getLoginFragment().getDialog() == null);
    }

    private void waitForSummary() {
        // Groups present and the progress bar gone together mark a finished load; checking only
        // one could let assertions read the list mid-load.
        waitFor("the summary", () -> list().getExpandableListAdapter().getGroupCount() > 0
                && summaryProgress().getVisibility() == View.GONE);
    }

    private View summaryProgress() {
        // Looked up by the tag the summary fragment is added with.
        Fragment summary = activity.getSupportFragmentManager().findFragmentByTag("lv.tele2.manazz.TAG_SUMMARY");
        return summary.getView().findViewById(R.id.globalProgressBar);
    }

    private ExpandableListView list() {
        return activity.findViewById(R.id.summaryListView);
    }

    /** The child row of the named group as the list draws it. */
    private View childView(String group, int child) {
        // Group rows are built fresh, with no view to reuse, only to read their names; the first
        // group whose name matches wins.
        ExpandableListAdapter adapter = list().getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View row = adapter.getGroupView(g, false, null, list());
            if (group.equals(((TextView) row.findViewById(R.id.groupName)).getText().toString())) {
                return adapter.getChildView(g, child, false, null, list());
            }
        }
        // An AssertionError, so a missing group fails the test and names the group.
        throw new AssertionError("no group " + group);
    }

    /**
     * What a bar shows: its four sections from the top (full) down, G green, Y yellow, R red,
     * - grey; "off" when its icon is greyed out.
     */
    private String bar(int id) {
        // Child 0 of the bar view holds the icon and the section groups.
        ViewGroup graphic = (ViewGroup) ((ViewGroup) activity.findViewById(id)).getChildAt(0);
        StringBuilder shown = new StringBuilder();
        boolean iconOn = true;
        for (int i = 0; i < graphic.getChildCount(); i++) {
            View part = graphic.getChildAt(i);
            // The icon sets the off flag by its enabled state; any other child is taken as a group
            // of sections.
            if (part instanceof ImageView) {
                iconOn = part.isEnabled();
            } else {
                for (int s = 0; s < ((ViewGroup) part).getChildCount(); s++) {
                    // Each section is known by the drawable resource its background was created
                    // from; any resource other than the three colours reads as grey.
                    int res = shadowOf(((ViewGroup) part).getChildAt(s).getBackground()).getCreatedFromResId();
                    shown.append(res == R.drawable.service_bar_green ? "G" : res == R.drawable.service_bar_yellow ? "Y"
                            : res == R.drawable.service_bar_red ? "R" : "-");
                }
            }
        }
        // E.g. four grey sections with a disabled icon give "---- off".
        return shown + (iconOn ? "" : " off");
    }
}
