package lv.tele2.manazz;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.j256.ormlite.table.TableUtils;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import lv.tele2.manazz.daoimpl.DatabaseHelper;
import lv.tele2.manazz.domain.Notification;
import lv.tele2.manazz.domain.NotificationOffer;
import lv.tele2.manazz.domain.Offer;
import lv.tele2.manazz.domain.Rest;
import lv.tele2.manazz.service.ExpireRest;
import lv.tele2.manazz.service.ServiceConfig;
import lv.tele2.manazz.serviceimpl.ServiceLocator;
import lv.tele2.manazz.serviceimpl.UserServiceImpl;
import lv.tele2.manazz.servicehelper.BalanceServiceHelper;
import lv.tele2.manazz.servicehelper.PricePlanServiceHelper;
import lv.tele2.manazz.servicehelper.ServiceServiceHelper;
import lv.tele2.manazz.servicehelper.ServiceTaskManager;
import restserver.RestServer;

/**
 * Runs the app as a user would: the REST stand-in on this machine (fresh state for each test),
 * then MainActivity under Robolectric through the manifest and ManaZZApplication. The app's
 * static state that outlives a test (task registry, stored answers) is cleared before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** Seed subscribers of stubs/restserver/seed.json. */
    protected static final String USER = "29100001";
    /**
     * Login password of USER.
     */
    protected static final String PASSWORD = "Parole123";

    protected static RestServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        if (server != null) {
            server.stop();
        }
        // Chosen once per JVM: ServiceConfig.SERVER is read when that class loads, so the property
        // must be set before then and later changes are not seen.
        if (System.getProperty("app.server") == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("app.server", "http://localhost:" + socket.getLocalPort());
            }
        }
        // The port comes from SERVER, so it matches the URL the app uses even when app.server was
        // set from outside.
        server = RestServer.start(URI.create(ServiceConfig.SERVER).getPort());
        clearAppState();
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so the next @Before does not stop this server again.
        server = null;
    }

    private static void clearAppState() throws Exception {
        // The named periodic tasks are stopped before the registries are emptied.
        BalanceServiceHelper.expireSummaryInfo();
        PricePlanServiceHelper.expirePricePlanList();
        ServiceServiceHelper.expireServicesInfo();
        // Private static maps of ServiceTaskManager, reached by reflection; renaming one of those
        // fields there fails every test.
        for (String name : new String[]{"runningTasks", "suspendedTasks", "scheduledTasks"}) {
            Field field = ServiceTaskManager.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
        // Otherwise a test that paused the tasks would leave the next one paused.
        ServiceTaskManager.resumeAllTasks();
        // The app's own token of the last test's stand-in is unknown to this one.
        ServiceLocator.setUserService(new UserServiceImpl());
        // Clears a flag left set by the last test.
        ExpireRest.expire(false);
        // The database outlives the test, so the last test's stored answers and notifications are
        // removed.
        for (Class<?> table : new Class<?>[]{Rest.class, Offer.class, Notification.class, NotificationOffer.class}) {
            TableUtils.clearTable(DatabaseHelper.getHelper().getConnectionSource(), table);
        }
    }

    /** Starts MainActivity as the launcher does. */
    protected MainActivity launch() {
        // setup() runs create, start, resume and makes the activity visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs what the activity posted to the main looper while starting.
        idle();
        return activity;
    }

    /** Starts the app with the seed subscriber logged in by its network address. */
    protected MainActivity launchLoggedIn() {
        launch();
        // Both must hold: logged in, and the login dialog gone so the main screen can be used.
        waitFor("login by IP", () -> ManaZZApplication.getAccountManager().isUserLoggedIn()
                && activity.getLoginFragment().getDialog() == null);
        return activity;
    }

    /** The running MainActivity gives way to one started with the intent, as CLEAR_TOP does. */
    protected MainActivity relaunch(Intent intent) {
        // The old activity is fully destroyed before the new one is built.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's background work and its callbacks run until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Twenty seconds at most; the app works on other threads, so the main looper is idled
        // between checks.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The short sleep lets background threads move on between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    /**
     * Waits for the app's message dialog under the tag (DialogFragment.TAG_ERROR_DIALOG for
     * MainActivity's errors and notices), closes it with its close button as the user does, and
     * returns its message.
     */
    protected String closeDialog(String tag) {
        waitFor("dialog " + tag, () -> shownDialog(tag) != null);
        lv.tele2.manazz.fragment.DialogFragment dialog = shownDialog(tag);
        String message = dialog.getMessageView().getText().toString();
        // Closed with the dialog's own button so its click handler runs.
        click(dialog.getView().findViewById(R.id.dialogClose));
        return message;
    }

    private lv.tele2.manazz.fragment.DialogFragment shownDialog(String tag) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Only a dialog that is showing counts; a fragment kept after dismissal gives null.
        return dialog != null && ((DialogFragment) dialog).getDialog() != null
                && ((DialogFragment) dialog).getDialog().isShowing()
                ? (lv.tele2.manazz.fragment.DialogFragment) dialog : null;
    }

    /**
     * Runs the next service of this type that the app started, as the system does (services of
     * other types started before it are passed over), and returns it; an IntentService handles
     * the intent on its own thread.
     */
    protected static <T extends Service> T runService(Class<T> type) {
        Intent intent;
        do {
            // Each call takes the intent off the queue, so passed-over services are gone for later
            // calls too.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                fail("no " + type.getSimpleName() + " started");
            }
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        // Start flags 0 and start id 1.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /** The texts on the screen: the activity and every dialog that is showing. */
    protected static String screenText(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts, false);
        if (activity instanceof MainActivity) {
            // Dialogs have their own windows, outside the activity's decor view, so they are
            // walked separately.
            for (Fragment fragment : ((MainActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DialogFragment) {
                    Dialog dialog = ((DialogFragment) fragment).getDialog();
                    if (dialog != null && dialog.isShowing()) {
                        collect(dialog.getWindow().getDecorView(), texts, false);
                    }
                }
            }
        }
        return String.join("\n", texts);
    }

    /** A view of the login dialog. */
    protected View loginView(int id) {
        return activity.getLoginFragment().getView().findViewById(id);
    }

    /** Types the number and password into the login form and presses its login button. */
    protected void logIn(String number, String password) {
        ((TextView) loginView(R.id.loginUsername)).setText(number);
        ((TextView) loginView(R.id.loginPassword)).setText(password);
        click(loginView(R.id.loginLogin));
    }

    /** The date picker inside the view. */
    protected static android.widget.DatePicker datePicker(View view) {
        if (view instanceof android.widget.DatePicker) {
            return (android.widget.DatePicker) view;
        }
        // Depth-first; the first picker found wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.widget.DatePicker picker = datePicker(((ViewGroup) view).getChildAt(i));
            if (picker != null) {
                return picker;
            }
        }
        return null;
    }

    /** Refreshes the shown tab or window from the menu, as the user does. */
    protected void refresh() {
        // Calls the handler with a fake item, so no menu has to be open.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        idle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Each group row and, indented, its child rows, as the list draws them. */
    protected static List<String> rows(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // A null convertView makes each row be built fresh.
            rows.add(texts(adapter.getGroupView(g, false, null, list)));
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                rows.add("  " + texts(adapter.getChildView(g, c, false, null, list)));
            }
        }
        return rows;
    }

    /**
     * The visible texts of a view: a switch as [on] or [off], "(off)" after a control that can't
     * be used, dates as <date>.
     */
    protected static String texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts, true);
        // A dd.mm.yyyy date, with an optional hh:mm after it, becomes <date> so results don't
        // depend on the day the test runs.
        return String.join(" ", texts).replaceAll("\\d\\d\\.\\d\\d\\.\\d{4}( \\d\\d:\\d\\d)?", "<date>");
    }

    private static void collect(View view, List<String> texts, boolean states) {
        // Invisible and gone views are left out, with all their children.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        String off = states && !view.isEnabled() ? " (off)" : "";
        // Check boxes, the app's own included, show their label instead of [on] or [off]; only
        // other compound buttons such as switches do.
        if (states && view instanceof CompoundButton && !(view instanceof android.widget.CheckBox)) {
            texts.add((((CompoundButton) view).isChecked() ? "[on]" : "[off]") + off);
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Empty texts are skipped, so a blank label adds nothing.
            texts.add(((TextView) view).getText() + off);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, states);
            }
        }
    }
}
