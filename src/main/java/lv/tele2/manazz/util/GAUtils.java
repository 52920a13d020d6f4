/*
 * Sends Google Analytics hits through the application's shared tracker: screen views, events and
 * e-commerce orders. A screen view looks the screen class up in a fixed name table and sets that
 * name on the tracker before sending an app view; setScreenStop clears it. UI and
 * screen-configuration events are built from the enums below, whose constant names become the
 * event category, action and label, and each event is also written to the log. An order sends a
 * transaction and a matching item under one generated id.
 */
package lv.tele2.manazz.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.HashMap;
import java.util.Map;

import lv.tele2.manazz.ManaZZApplication;
import lv.tele2.manazz.dto.OfferedPricePlan;
import lv.tele2.manazz.fragment.LoginFragment;
import lv.tele2.manazz.fragment.NotificationsFragment;
import lv.tele2.manazz.fragment.OrderNewPlanFragment;
import lv.tele2.manazz.fragment.RegisterFragment;
import lv.tele2.manazz.fragment.ServicesFragment;
import lv.tele2.manazz.fragment.SettingsFragment;
import lv.tele2.manazz.fragment.SummaryFragment;
import lv.tele2.manazz.fragment.TariffsDialog;
import lv.tele2.manazz.fragment.TariffsFragment;
import lv.tele2.manazz.widget.MainWidget;

/**
 * Helper for Google Analytics screen, event and e-commerce tracking
 */
public class GAUtils
{
    private final static String TAG = GAUtils.class.getSimpleName();
    /**
     * Maps Configuration orientation constants to the label sent with rotate events; any other
     * value, such as undefined, gives a null label.
     */
    private final static Map<Integer, String> ORIENTATIONS = new HashMap<>();
    /**
     * Display names for known screen classes; a class missing here is reported under its simple
     * class name.
     */
    private final static Map<Class<?>, String> SCREENS;

    static {
        ORIENTATIONS.put(Configuration.ORIENTATION_LANDSCAPE, "landscape");
        ORIENTATIONS.put(Configuration.ORIENTATION_PORTRAIT, "portrate");
        SCREENS = new HashMap<>();
        SCREENS.put(RegisterFragment.class, "Registration screen");
        SCREENS.put(LoginFragment.class, "Login screen");
        SCREENS.put(SummaryFragment.class, "Summary screen");
        SCREENS.put(TariffsFragment.class, "Tariffs screen");
        SCREENS.put(ServicesFragment.class, "Services screen");
        SCREENS.put(OrderNewPlanFragment.class, "Order price plan screen");
        SCREENS.put(TariffsDialog.class, "Change recurrency screen");
        SCREENS.put(SettingsFragment.class, "User profile and settings");
        SCREENS.put(MainWidget.class, "Widget");
        SCREENS.put(NotificationsFragment.class, "Notification screen");
    }

    /**
     * Constant names are sent verbatim, so renaming a constant changes the reported category,
     * action or label.
     */
    private enum Category {
        screen_config, ui_action
    }

    public enum Action {
        rotate, check_change, select_change, widget_press, menu_press, button_press
    }

    /**
     * Labels ending in an underscore take a suffix: sendUIEvent appends addPrefix directly, so
     * order_ with 7 is sent as order_7.
     */
    public enum Label {
        submit_msisdn, go_to_login, show_terms_conditions, finish_registration, save_profile_info, skip_profile_info, register_automaticaly, register_as_other_user,
        accept_terms, deny_tems, enable_autologin, disable_autologin, receive_newsletter, reject_newsletter, order_new_password, login, save_new_password,
        refill, refill_submit, refill_cancel, prolong, order_, off_recurrent_, on_recurrent_, activate_, deactivate_, info_language_selected_, order_standard_, order_recurrent_,
        cancel_recurrency_change, cancel_recurrency_, order_recurrency_, app_language_selected_, open_app, discard_notification, offer_action, dont_fill_profile,
        fill_profile, logout, settings, notifications, refresh_
    }

    /**
     * User enters screen of some activity.
     */
    public static void setScreenStart(Class<?> screen)
    {
        String name = SCREENS.get(screen);
        if (name == null) {
            name = screen.getSimpleName();
        }
        Log.e(TAG, "Screen " + name);
        // The name is set on the tracker before the app view is sent, so this hit and later hits
        // carry it until setScreenStop clears it.
        ManaZZApplication.getGaTracker().set(Fields.SCREEN_NAME, name);
        ManaZZApplication.getGaTracker().send(MapBuilder.createAppView().build());
    }

    /**
     * User leave screen of some activity
     */
    public static void setScreenStop()
    {
        ManaZZApplication.getGaTracker().set(Fields.SCREEN_NAME, null);
    }

    public static void sendOrientation(Activity activity)
    {
        int orientation = activity.getResources().getConfiguration().orientation;
        sendSCEvent(Action.rotate, ORIENTATIONS.get(orientation));
    }

    public static void sendUIEvent(Action action, Label label)
    {
        // An empty suffix leaves the label name unchanged.
        sendUIEvent(action, label, "");
    }

    public static void sendUIEvent(Action action, Label label, Object addPrefix)
    {
        // addPrefix is joined by string concatenation, so passing null appends the text null.
        sendEvent(Category.ui_action.name(), action.name(), label.name() + addPrefix);
    }

    public static void sendSCEvent(Action action, String addPrefix)
    {
        sendEvent(GAUtils.Category.screen_config.name(), action.name(), addPrefix);
    }

    public static void sendEvent(String category, String action, String label)
    {
        Log.e(TAG, "Event " + category + " > " + action + " > " + label);
        // The event value is left null, so only category, action and label are recorded.
        MapBuilder builder = MapBuilder.createEvent(category, action, label, null);
        ManaZZApplication.getGaTracker().send(builder.build());
    }

    public static void sendECommerce(OfferedPricePlan orderingPlan)
    {
        // Account name plus the current milliseconds gives a per-order id, shared by the
        // transaction and item hits so they link together.
        String id = ManaZZApplication.getAccountManager().getAccount().name + "." + System.currentTimeMillis();
        Log.e(TAG, "ECommerce " + id);
        // Revenue is the plan price as a double with tax and shipping zero; the item below records
        // quantity 1 at that price, both in euros.
        ManaZZApplication.getGaTracker().send(MapBuilder
                .createTransaction(id, "Offical ZZ app", (double) orderingPlan.getPrice(), 0.0, 0.0, "EUR")
                .build());
        ManaZZApplication.getGaTracker().send(MapBuilder
                .createItem(id, orderingPlan.getName(), orderingPlan.getName(), orderingPlan.getCategory(), (double) orderingPlan.getPrice(), 1L, "EUR")
                .build());
    }
}
