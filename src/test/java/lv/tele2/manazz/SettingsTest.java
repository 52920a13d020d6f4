/*
 * Covers push registration, the settings window and the app's texts, driving `MainActivity` under
 * Robolectric through the `activity`, `controller` and `server` fields of `AppTestBase`.
 * `openSettings` waits until the profile has loaded, and `field` reads the form's text boxes. The
 * tests check both the screen and the subscriber state the server records, such as tokens, profile
 * and language. One test replaces two static singletons by reflection and puts them back in a
 * `finally` block, so later tests keep the shared database and message service.
 */
package lv.tele2.manazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import lv.tele2.manazz.daoimpl.DatabaseHelper;
import lv.tele2.manazz.fragment.DialogFragment;
import lv.tele2.manazz.fragment.PlayServicesErrorDialog;
import lv.tele2.manazz.gcm.GCMExecutorService;
import lv.tele2.manazz.serviceimpl.ServiceLocator;

/** Jobs 23 to 25: push registration, the settings window and the app's texts. */
public class SettingsTest extends AppTestBase {

    /**
     * The Play services dialog is looked up by this tag, its class's simple name.
     */
    private static final String PLAY_SERVICES_DIALOG = PlayServicesErrorDialog.class.getSimpleName();

    // Job 23: saving the settings with auto-login on registers the device for push messages
    @Test
    public void job23RegisterForPush() {
        launchLoggedIn();
        // Installing a package with this name in the shadow package manager makes Play services
        // count as present, so registration can proceed. The next test leaves it out.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        openSettings();
        assertTrue(((CheckBox) activity.findViewById(R.id.profileAutoLoggin)).isChecked());
        click(activity.findViewById(R.id.profileSave));
        // Registration finishes later, so the test waits until there is a local registration id
        // and the server marks the subscriber as subscribed.
        waitFor("the push registration", () -> !ManaZZApplication.getAccountManager().getGCMRegId().isEmpty()
                && server.subscriber(USER).subscribed);
        assertTrue(server.subscriber(USER).gcmTokens.contains(ManaZZApplication.getAccountManager().getGCMRegId()));
    }

    // Job 23: without Play services the dialog shows until declined; with no saved account push
    // messages are not taken
    @Test
    public void job23WithoutPlayServicesOrSavedAccount() {
        launchLoggedIn();
        // With no Play services package installed, the dialog shows on launch.
        waitFor("the Play services dialog", () -> screenText(activity).contains("Nav Google Play pakalpojumu"));
        PlayServicesErrorDialog dialog = (PlayServicesErrorDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(PLAY_SERVICES_DIALOG);
        click(dialog.getDenyButton());
        // Declining the dialog clears the preference, which is why saving the settings later does
        // not bring the dialog back.
        assertFalse(ManaZZApplication.getPreferences().getShowServicesDialog());
        openSettings();
        click(activity.findViewById(R.id.profileSave));
        waitFor("the saved profile", () -> ShadowToast.showedToast("Profils saglabāts"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(PLAY_SERVICES_DIALOG));
        // No push token reaches the server.
        assertTrue(server.subscriber(USER).gcmTokens.isEmpty());

        // After logout there is no saved account. A push broadcast with the receive action and the
        // app's category must then start no `GCMExecutorService`, and the loop checks every
        // started service.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        idle();
        Bundle message = new Bundle();
        message.putString("NotificationType", "LowBalanceNotification");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("lv.tele2.manazz").putExtras(message));
        idle();
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            assertNotEquals(GCMExecutorService.class.getName(), started.getComponent().getClassName());
        }
    }

    // Job 24: the settings window loads and saves the profile; a new language restarts the app in it
    @Test
    public void job24SaveSettings() {
        launchLoggedIn();
        openSettings();
        // The e-mail comes from the subscriber's profile on the server.
        assertEquals("janis.berzins@example.lv", field(R.id.profileEmail).getText().toString());
        field(R.id.profileName).setText("Pēteris");
        Spinner languages = (Spinner) activity.findViewById(R.id.profileLanguageSpinner);
        // The spinner's items are language codes, and the one equal to "ru" is selected.
        for (int i = 0; i < languages.getCount(); i++) {
            if ("ru".equals(languages.getItemAtPosition(i))) {
                languages.setSelection(i);
            }
        }
        click(activity.findViewById(R.id.profileSave));
        // A one-element array lets the lambda keep the intent it takes.
        Intent[] restart = new Intent[1];
        waitFor("the restart", () -> (restart[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // The restart intent carries `ACTION_SHOW_SETTINGS`, so the relaunched app opens the
        // settings again, now in Russian.
        assertEquals(MainActivity.ACTION_SHOW_SETTINGS, restart[0].getAction());
        assertEquals("Pēteris", server.subscriber(USER).profile.name);
        assertEquals("ru", server.subscriber(USER).language);
        relaunch(restart[0]);
        waitFor("the settings in Russian", () -> screenText(activity).contains("Моя информация")
                && field(R.id.profileName).getText().toString().equals("Pēteris"));
    }

    // Job 24: the birth date chooser outlives a rotation and a restart of the app's process
    @Test
    public void job24BirthDateChooserOutlivesRecreation() {
        launchLoggedIn();
        openSettings();
        click(activity.findViewById(R.id.profileBirthDate));
        // `recreate` acts like a rotation. The old activity is destroyed, so `activity` is read
        // again from the controller.
        controller.recreate();
        activity = controller.get();
        waitFor("the reloaded profile", () -> field(R.id.profileName).getText().toString().equals("Jānis"));
        DialogFragment chooser = birthDateChooser();
        // `DatePicker` months count from zero, so 4 is May and the field shows 17.05.1990.
        datePicker(chooser.getView()).updateDate(1990, 4, 17);
        click(chooser.getApproveButton());
        assertEquals("17.05.1990", field(R.id.profileBirthDate).getText().toString());

        click(activity.findViewById(R.id.profileBirthDate));
        Bundle saved = new Bundle();
        // Saving state, destroying the activity and building a new one from that bundle imitates a
        // process restart. The chooser must come back showing.
        controller.saveInstanceState(saved).pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
        activity = controller.get();
        idle();
        assertTrue(birthDateChooser().getDialog().isShowing());
    }

    private DialogFragment birthDateChooser() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("lv.tele2.manazz.TAG_BIRTH_DATE_DIALOG");
    }

    // Job 25: the app shows the server's texts in the chosen language
    @Test
    public void job25AppTexts() {
        launchLoggedIn();
        // Texts are read at start, so only a relaunch shows the new language.
        relaunch(new Intent(activity, MainActivity.class));
        assertTrue(screenText(activity).contains("Tarifi"));
        ManaZZApplication.getPreferences().setCurrentLanguage("ru");
        relaunch(new Intent(activity, MainActivity.class));
        assertTrue(screenText(activity).contains("Тарифы"));
        assertTrue(screenText(activity).contains("Услуги"));
    }

    // Job 25: a first start with the server out of reach shows the texts of the bundled database
    @Test
    public void job25FirstStartTexts() throws Exception {
        // With the server stopped, no texts can be downloaded. Clearing the static
        // `databaseHelper` and `messageService` makes the app create new ones, so texts can only
        // come from the bundled database.
        server.stop();
        Field helper = DatabaseHelper.class.getDeclaredField("databaseHelper");
        Field messages = ServiceLocator.class.getDeclaredField("messageService");
        helper.setAccessible(true);
        messages.setAccessible(true);
        Object testsHelper = helper.get(null);
        Object testsMessages = messages.get(null);
        // the next text lookup opens this start's own new database, as on a new device
        helper.set(null, null);
        messages.set(null, null);
        try {
            launch();
            String screen = screenText(activity);
            for (String text : new String[]{"Atlikums", "Tarifi", "Pakalpojumi", "Priekšapmaksa", "Pēcapmaksa"}) {
                // The whole screen text is the failure message, so a missing word can be seen in
                // context.
                assertTrue(screen, screen.contains(text));
            }
        } finally {
            helper.set(null, testsHelper);
            messages.set(null, testsMessages);
        }
    }

    /**
     * Settings open from the menu, and loading the profile finishes later, so the test waits for
     * the fixture's name "Jānis".
     */
    private void openSettings() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        waitFor("the profile in the settings window", () -> activity.findViewById(R.id.profileName) != null
                && field(R.id.profileName).getText().toString().equals("Jānis"));
    }

    /**
     * Reads views from the activity itself, not from the login dialog.
     */
    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }
}
