/*
 * Drives the price plans tab against the test REST server. openTariffs logs in, switches to the
 * second navigation item and waits until the list has groups and the progress bar is gone. Rows
 * are read from the list's adapter: child returns a drawn child row to click, and titles lists
 * each group with its category header. Actions go through the app's dialogs and order window, and
 * ownPlan reads the server's plan list back to confirm a change reached it. One test rewrites the
 * seed data and restarts the server to check that the order on screen does not follow the server's
 * order.
 */
package lv.tele2.manazz;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import lv.tele2.manazz.fragment.TariffsDialog;
import lv.tele2.manazz.service.ServiceConfig;
import restserver.RestServer;

/**
 * The price plans tab (jobs 15–17): TariffsFragment on MainActivity's second tab, its
 * TariffsDialog and the order window OrderNewPlanFragment.
 */
public class TariffsTest extends AppTestBase {

    // Job 15: own plans and offers, split between the prepaid and postpaid tabs.
    @Test
    public void job15_pricePlans() {
        // The tab opens on postpaid offers, and no own plans are listed there.
        openTariffs();
        assertEquals(asList(
                "Piedāvātie tarifi Biznesa 10 € 10.00 Ls 7.03",
                "  Pēcapmaksas plāns: 300 minūtes, 1 GB. Pasūtīt",
                "Biznesa 20 € 20.00 Ls 14.06",
                "  Pēcapmaksas plāns: bezlimita zvani, 5 GB. Pasūtīt",
                "Papildpakalpojumi Papildu 5 GB € 5.00 Ls 3.51",
                "  5 GB papildu internets pēcapmaksas klientiem. Pasūtīt"), rows(list()));

        // The prepaid tab starts with the own plans group, then offers by category; each header
        // appears only on its category's first plan.
        click(activity.findViewById(R.id.prepaid));
        assertEquals(asList(
                "Mani tarifi Standarts",
                "  Derīgs līdz <date>",
                "  Automātiska atjaunošana [on]",
                "Internets 1 GB",
                "  Derīgs līdz <date>",
                "  Automātiska atjaunošana [on]",
                "Piedāvātie tarifi Standarts € 3.00 Ls 2.11",
                "  Zvani 0,05 EUR/min, SMS 0,04 EUR visos tīklos. Pasūtīt",
                "Bezlimita € 7.00 Ls 4.92",
                "  1000 minūtes zvaniem visos tīklos 30 dienas. Pasūtīt",
                "Papildpakalpojumi Internets 1 GB € 2.50 Ls 1.76",
                "  1 GB interneta 30 dienām. Pasūtīt",
                "Internets 100 MB dienai € 0.50 Ls 0.35",
                "  100 MB interneta vienai dienai. Pasūtīt",
                "100 SMS € 1.50 Ls 1.05",
                "  100 SMS visos tīklos 30 dienām. Pasūtīt",
                "Citi piedāvājumi Vasaras komplekts € 1.00 Ls 0.70",
                "  500 MB un 50 minūtes nedēļai. Pasūtīt"), rows(list()));

        // after a logout the tabs no longer show this account's plans
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        // Lets the logout run before the list is read again.
        idle();
        click(activity.findViewById(R.id.prepaid));
        assertFalse(rows(list()).contains("Mani tarifi Standarts"));
    }

    // Job 16: switch a plan's recurrence off and on again through the confirmation dialog.
    @Test
    public void job16_switchRecurrence() {
        openTariffs();
        click(activity.findViewById(R.id.prepaid));

        // child finds the first group titled "Internets 1 GB", the own add-on rather than the
        // offer of that name; its child 1 is the recurrence row, list row 5 (title 3, valid-until
        // 4, recurrence 5).
        click(child("Internets 1 GB", 1).findViewById(R.id.item_recurrent));
        assertEquals("Vai atslēgt „Internets 1 GB” automātisko atjaunošanu?", approveTariffsDialog());
        waitFor("recurrence off", () -> rows(list()).get(5).contains("[off]"));
        assertEquals("Atjaunošana mainīta", ShadowToast.getTextOfLatestToast());
        // The screen changed first; ownPlan checks that the server's copy of plan 11 changed too.
        assertFalse(ownPlan(11).recurring);
        // The add-on may recur, so its switch can be turned on again.
        assertEquals("  Automātiska atjaunošana [off]", rows(list()).get(5));

        // A second click turns recurrence back on; the dialog text differs for turning it on and
        // turning it off.
        click(child("Internets 1 GB", 1).findViewById(R.id.item_recurrent));
        assertEquals("Vai atjaunot „Internets 1 GB” automātiski?", approveTariffsDialog());
        waitFor("recurrence on", () -> "  Automātiska atjaunošana [on]".equals(rows(list()).get(5)));
        assertTrue(ownPlan(11).recurring);
    }

    // Job 17: order an add-on in the order window; a postpaid offer opens its web page.
    @Test
    public void job17_orderPlan() {
        openTariffs();
        click(activity.findViewById(R.id.prepaid));

        // Child 0 of the "100 SMS" offer holds its order button, which opens the order window.
        click(child("100 SMS", 0).findViewById(R.id.tariffChildOrder));
        assertEquals("Lūdzu, apstipriniet pasūtījumu:\n100 SMS\nMaksa 1,50 EUR.", text(R.id.orderNewPlanTop));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.orderNewPlanNormal).getVisibility());
        // The recurring choice orders with recurrence on; the window leaving the back stack marks
        // the order done, and 12.50 minus 1.50 leaves 11.
        click(activity.findViewById(R.id.orderNewPlanRecurrent));
        waitFor("the order", () -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals("Pasūtījums pieņemts", ShadowToast.getTextOfLatestToast());
        assertTrue(ownPlan(13).recurring);
        assertEquals(11f, server.subscriber(USER).balance, 0.001f);
        // The new own plan follows the two existing ones (rows 0–2 Standarts, 3–5 Internets 1 GB),
        // so "100 SMS" is row 6 and its recurrence row is 8.
        waitFor("the ordered add-on", () -> rows(list()).indexOf("100 SMS") == 6);
        assertEquals("  Automātiska atjaunošana [on]", rows(list()).get(8));

        // an offer that recurs in no category is ordered once, then listed among the own plans
        click(child("Vasaras komplekts", 0).findViewById(R.id.tariffChildOrder));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.orderNewPlanNormal).getVisibility());
        // Ordered once through the normal button; two rows below the title is its recurrence row,
        // shown off and disabled.
        click(activity.findViewById(R.id.orderNewPlanNormal));
        waitFor("the ordered offer", () -> rows(list()).contains("Vasaras komplekts"));
        assertEquals("  Automātiska atjaunošana [off] (off)", rows(list()).get(rows(list()).indexOf("Vasaras komplekts") + 2));

        // Postpaid offers are not ordered in the app: the button starts a view intent for the
        // offer's page on the server.
        click(activity.findViewById(R.id.postpaid));
        click(child("Biznesa 10", 0).findViewById(R.id.tariffChildOrder));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://localhost:8089/postpaid/31", page.getDataString());
    }

    /**
     * Offers are sorted by category (price plans, add-ons, others), then by order number with a
     * missing one last, whatever order the server gives; the tabs split them by postpaid type.
     */
    @Test
    public void offersSortedAndSplit() throws Exception {
        ObjectMapper json = new ObjectMapper();
        ObjectNode seed = (ObjectNode) json.readTree(new File("stubs/restserver/seed.json"));
        List<JsonNode> plans = new ArrayList<>();
        seed.get("Plans").forEach(plans::add);
        // Reversed, so the server sends the plans in the opposite order to the seed's.
        Collections.reverse(plans);
        for (JsonNode plan : plans) {
            // Plan 11 loses its order number, so it must now sort last among the add-ons.
            if (plan.get("Id").asInt() == 11) {
                ((ObjectNode) plan).remove("OrderNr");
            }
        }
        // putArray replaces Plans with a fresh empty array, which the reversed list then fills.
        seed.putArray("Plans").addAll(plans);
        File reversed = File.createTempFile("seed", ".json");
        reversed.deleteOnExit();
        json.writeValue(reversed, seed);
        // The running server is stopped, and a new one is started with the rewritten seed on the
        // port the app calls.
        server.stop();
        // The property is set only around the start and cleared in finally, so later tests get the
        // default seed even if the start fails.
        System.setProperty("rest.seed", reversed.getPath());
        try {
            server = RestServer.start(URI.create(ServiceConfig.SERVER).getPort());
        } finally {
            System.clearProperty("rest.seed");
        }

        openTariffs();
        // The postpaid order matches job 15 although the server's order was reversed.
        assertEquals(asList("Piedāvātie tarifi Biznesa 10", "Biznesa 20", "Papildpakalpojumi Papildu 5 GB"), titles());
        click(activity.findViewById(R.id.prepaid));
        // In job 15 "Internets 1 GB" led the add-ons; without its order number it now comes after
        // "100 SMS".
        assertEquals(asList("Mani tarifi Standarts", "Internets 1 GB",
                "Piedāvātie tarifi Standarts", "Bezlimita",
                "Papildpakalpojumi Internets 100 MB dienai", "100 SMS", "Internets 1 GB",
                "Citi piedāvājumi Vasaras komplekts"), titles());
    }

    private void openTariffs() {
        launchLoggedIn();
        // Navigation index 1 is the price plans tab; idle lets the selection run before the wait.
        activity.getActionBar().setSelectedNavigationItem(1);
        idle();
        waitFor("the price plans", () -> list().getExpandableListAdapter().getGroupCount() > 0
                && tariffs().getView().findViewById(R.id.globalProgressBar).getVisibility() == View.GONE);
    }

    /** Approves the showing recurrence dialog and returns its message. */
    private String approveTariffsDialog() {
        // Only an added dialog counts, so one that is listed but no longer added is skipped; the
        // message is read before approving.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TariffsDialog && fragment.isAdded()) {
                String message = ((TariffsDialog) fragment).getMessageView().getText().toString();
                click(((TariffsDialog) fragment).getApproveButton());
                return message;
            }
        }
        throw new AssertionError("no recurrence dialog");
    }

    private RestServer.OwnPlan ownPlan(int id) {
        // get() throws when the server has no plan with this id, which fails the test.
        return server.subscriber(USER).plans.stream().filter(plan -> plan.id == id).findFirst().get();
    }

    private Fragment tariffs() {
        return activity.getSupportFragmentManager().findFragmentByTag("lv.tele2.manazz.TAG_TARIFFS");
    }

    private ExpandableListView list() {
        return activity.findViewById(R.id.tariffListView);
    }

    /** The child row of the first group with this title, as the list draws it. */
    private View child(String title, int child) {
        // Only the first match is taken, so a title used by both an own plan and an offer finds
        // the own plan on the prepaid tab.
        ExpandableListAdapter adapter = list().getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View row = adapter.getGroupView(g, false, null, list());
            if (title.equals(((TextView) row.findViewById(R.id.tariffGroupTitle)).getText().toString())) {
                return adapter.getChildView(g, child, false, null, list());
            }
        }
        throw new AssertionError("no plan " + title);
    }

    /** The group rows' header and title. */
    private List<String> titles() {
        ExpandableListAdapter adapter = list().getExpandableListAdapter();
        List<String> titles = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View row = adapter.getGroupView(g, false, null, list());
            View header = row.findViewById(R.id.tariffHeader);
            // The header is visible only on a category's first group, so only that title gets the
            // prefix, as in "Piedāvātie tarifi Biznesa 10".
            titles.add((header.getVisibility() == View.VISIBLE ? ((TextView) row.findViewById(R.id.tariffHeaderTitle)).getText() + " " : "")
                    + ((TextView) row.findViewById(R.id.tariffGroupTitle)).getText());
        }
        return titles;
    }

}
