package lv.tele2.manazz;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import lv.tele2.manazz.fragment.DialogFragment;
import lv.tele2.manazz.fragment.ServiceDialog;

/**
 * The services tab (jobs 18–19): ServicesFragment on MainActivity's third tab and its
 * ServiceDialog.
 */
public class ServicesTest extends AppTestBase {

    // Job 18: services list; turn one on and one off through the confirmation dialog.
    @Test
    public void job18_activateAndDeactivate() {
        openServices();
        assertEquals(asList(
                "Balss pasts Neatbildētie zvani nonāk balss pastā. Izslēgt",
                "Zvanu gaidīšana Ieslēgt",
                "Starptautiskie zvani Zvani uz ārzemju numuriem. Izslēgt",
                "Viesabonēšana Mainīt var klientu centrā. Izslēgts (off)",
                "Numura noteicējs Ieslēgts (off)"), rows());

        // Row 1 changes the server's service 2 and row 0 changes service 1, so the server key is
        // one more than the row position.
        click(row(1).findViewById(R.id.activate));
        assertEquals("Vai ieslēgt pakalpojumu?", approveServiceDialog());
        waitFor("the service on", () -> rows().get(1).equals("Zvanu gaidīšana Izslēgt"));
        assertEquals("Pakalpojums mainīts", ShadowToast.getTextOfLatestToast());
        assertTrue(server.subscriber(USER).services.get(2));

        click(row(0).findViewById(R.id.deactivate));
        assertEquals("Vai izslēgt pakalpojumu?", approveServiceDialog());
        waitFor("the service off", () -> rows().get(0).endsWith("Ieslēgt"));
        assertFalse(server.subscriber(USER).services.get(1));
    }

    // Job 18: a change that fails is reported and the list stays usable
    @Test
    public void job18_changeFails() {
        openServices();
        // Stopped after the list has loaded, so the change request fails while the list is still
        // on screen.
        server.stop();
        click(row(1).findViewById(R.id.activate));
        approveServiceDialog();
        assertEquals("Serveris nav sasniedzams. Mēģiniet vēlāk.", closeDialog(DialogFragment.TAG_ERROR_DIALOG));
        // The progress bar must be hidden again after the failure, and that is what "stays usable"
        // checks.
        assertEquals(View.GONE, services().getView().findViewById(R.id.globalProgressBar).getVisibility());
    }

    // Job 19: billing language from the spinner on the services tab; a refresh reads it anew.
    @Test
    public void job19_billingLanguage() {
        openServices();
        assertEquals("Latviešu", language());
        // Exactly two billing languages are offered.
        assertEquals(2, languageSpinner().getCount());

        // Changed only on the server; the spinner shows it after a refresh has reloaded it.
        server.subscriber(USER).billingLanguage = "ru";
        refresh();
        waitFor("the server's language after a refresh", () -> "Krievu".equals(language()));

        // Position 0 is Latvian, sent to the server as "lv".
        languageSpinner().setSelection(0);
        waitFor("the language change", () -> "lv".equals(server.subscriber(USER).billingLanguage));
        waitFor("the notice", () -> "Valoda mainīta".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Latviešu", language());
    }

    private void openServices() {
        launchLoggedIn();
        // Navigation index 2 is the services tab.
        activity.getActionBar().setSelectedNavigationItem(2);
        idle();
        // Waits for a non-empty list and a hidden progress bar, so no load is still running.
        waitFor("the services", () -> list().getAdapter().getCount() > 0
                && services().getView().findViewById(R.id.globalProgressBar).getVisibility() == View.GONE);
    }

    /** Approves the showing service dialog and returns its message. */
    private String approveServiceDialog() {
        // Only an added ServiceDialog counts, and its message is read before the approve click.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ServiceDialog && fragment.isAdded()) {
                String message = ((ServiceDialog) fragment).getMessageView().getText().toString();
                click(((ServiceDialog) fragment).getApproveButton());
                return message;
            }
        }
        throw new AssertionError("no service dialog");
    }

    /** The billing language spinner in the list's last row. */
    private Spinner languageSpinner() {
        ListView list = list();
        // The spinner sits in the last row; selecting that row brings it into view so findViewById
        // can reach it.
        list.setSelection(list.getAdapter().getCount() - 1);
        idle();
        return list.findViewById(R.id.languageSpinner);
    }

    private String language() {
        return ((TextView) languageSpinner().getSelectedView()).getText().toString();
    }

    private Fragment services() {
        return activity.getSupportFragmentManager().findFragmentByTag("lv.tele2.manazz.TAG_SERVICES");
    }

    private ListView list() {
        return activity.findViewById(R.id.servicesListView);
    }

    /** The row as the list draws it. */
    private View row(int position) {
        // Builds a new view with no recycled one, so the row reflects the adapter's current data
        // even when it is off screen.
        return list().getAdapter().getView(position, null, list());
    }

    /** The visible texts of each service row (all but the last, the billing language); "(off)" after a control that can't be used. */
    private List<String> rows() {
        ListAdapter adapter = list().getAdapter();
        List<String> rows = new ArrayList<>();
        // Stops one short of the count, because the last row is the billing language.
        for (int i = 0; i < adapter.getCount() - 1; i++) {
            rows.add(texts(row(i)));
        }
        return rows;
    }

}
