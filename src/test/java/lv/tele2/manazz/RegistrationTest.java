/*
 * Drives the login and registration dialogs through their views against the base class's REST
 * server, then checks both the screen and the server's subscriber records. Each test starts one of
 * two ways. openPhoneNumberForm detaches any subscriber from the local address and goes from login
 * to the number form. showYourNumberScreen binds a number to the address so the app offers it.
 * registerByCode then goes from the number form to the profile form, using the code taken from the
 * server's last SMS. closeDialog reads and dismisses error dialogs, so one test can check several
 * refusals in a row.
 */
package lv.tele2.manazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import lv.tele2.manazz.fragment.DialogFragment;
import lv.tele2.manazz.fragment.RegisterFragment;
import lv.tele2.manazz.gcm.GCMExecutorService;
import lv.tele2.manazz.util.UserDataValidator;
import restserver.RestServer;

/**
 * Registration (jobs 6-9): by phone number and SMS code, by network address, the profile form,
 * and the first screen's choices and switches, through the login and registration dialogs.
 */
public class RegistrationTest extends AppTestBase {

    /**
     * An unregistered subscriber on the server, used for registration by code.
     */
    private static final String NEW_USER = "29100004";
    /**
     * Messages that more than one test expects.
     */
    private static final String TERMS = "Jāpiekrīt lietošanas noteikumiem.";
    private static final String WRONG_CODE = "Nepareizs reģistrācijas kods.";

    // Job 6: number, SMS code, validation and login lead to the profile form
    @Test
    public void job6RegisterByPhoneNumber() {
        openPhoneNumberForm();
        registerByCode(NEW_USER);
        // Success is checked three ways: the toast, the server's registered flag and the account
        // the app now holds.
        assertTrue(ShadowToast.showedToast("Reģistrācija izdevās"));
        assertTrue(server.subscriber(NEW_USER).registered);
        assertEquals(NEW_USER, ManaZZApplication.getAccountManager().getAccount().name);
    }

    // Job 7: an unregistered subscriber of this address is signed up by it
    @Test
    public void job7RegisterByNetworkAddress() {
        // This number is bound to the local address, so the app shows it without the user typing
        // it.
        showYourNumberScreen("29100003");
        assertEquals("29100003", ((TextView) view(R.id.registerMSISDN)).getText().toString());
        click(view(R.id.registerTerms));
        click(view(R.id.registerAutoRegister));
        // The terms box is ticked before auto-register; otherwise the terms error appears instead.
        waitFor("the profile form", () -> view(R.id.registerProfile).isShown());
        assertTrue(server.subscriber("29100003").registered);
        assertEquals("29100003", ManaZZApplication.getAccountManager().getAccount().name);
    }

    // Job 8: the profile with a birth date from the date chooser and a password is saved
    @Test
    public void job8SaveTheProfile() {
        openPhoneNumberForm();
        registerByCode(NEW_USER);
        field(R.id.profileName).setText("Ilze");
        field(R.id.profileSurname).setText("Ozola");
        field(R.id.profileEmail).setText("ilze@example.lv");
        click(view(R.id.profileBirthDate));
        // The date chooser is found by its literal tag string.
        DialogFragment chooser = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("lv.tele2.manazz.TAG_BIRTH_DATE_DIALOG");
        // DatePicker months count from 0, so month 4 is May, and the server holds 17.05.1990.
        datePicker(chooser.getView()).updateDate(1990, 4, 17);
        click(chooser.getApproveButton());
        field(R.id.profileNewPassword).setText("Ilze1990");
        field(R.id.profileRepeatPassword).setText("Ilze1990");
        click(view(R.id.profileReceiveNewsLetter));
        // Each click toggles a box, turning newsletter and auto-login on, which the server then
        // records as true.
        click(view(R.id.profileAutoLoggin));
        click(view(R.id.profileSave));
        // The main screen counts as loaded once the registration dialog is gone, login is not
        // shown, and the new subscriber's € 20.00 balance appears.
        waitFor("the main screen", () -> register() == null && !activity.getLoginFragment().isAdded()
                && screenText(activity).contains("€ 20.00"));
        RestServer.Subscriber user = server.subscriber(NEW_USER);
        assertEquals("Ilze", user.profile.name);
        assertEquals("Ozola", user.profile.lastName);
        assertEquals("ilze@example.lv", user.profile.email);
        // The birthday is formatted as day.month.year so that the time of day does not take part
        // in the comparison.
        assertEquals("17.05.1990", new SimpleDateFormat("dd.MM.yyyy").format(user.profile.birthday));
        assertEquals("Ilze1990", user.password);
        assertTrue(user.profile.isNewsletterSubscribed);
        assertTrue(user.profile.isAutoLoginSubscribed);
        assertTrue(ManaZZApplication.getAccountManager().isUserSaved());
    }

    // Job 8: skipping the profile closes the dialogs, the main screen loads, and a reminder to
    // fill the profile is set
    @Test
    public void job8SkipTheProfile() {
        showYourNumberScreen("29100003");
        click(view(R.id.registerTerms));
        click(view(R.id.registerAutoRegister));
        waitFor("the profile form", () -> view(R.id.registerProfile).isShown());
        // Skip saves nothing from the form, so auto-login stays false on the server.
        click(view(R.id.profileSkip));
        waitFor("the main screen", () -> register() == null && !activity.getLoginFragment().isAdded()
                && screenText(activity).contains("€ 3.00"));
        assertFalse(server.subscriber("29100003").profile.isAutoLoginSubscribed);
        // The intent saved in the alarm's PendingIntent names the subscriber to be reminded.
        ShadowAlarmManager.ScheduledAlarm reminder = shadowOf((AlarmManager) activity
                .getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals("29100003", shadowOf(reminder.operation).getSavedIntent()
                .getStringExtra(GCMExecutorService.KEY_MSISDN));
    }

    // Job 9: prepaid/postpaid choice, then from login to registration and back
    @Test
    public void job9FirstScreenAndSwitches() {
        // With no subscriber at the local address nothing is detected, and the login form appears.
        server.setSubscriberIp(USER, null);
        launch();
        waitFor("the login form", () -> loginView(R.id.loginLoginBody).getVisibility() == View.VISIBLE);
        // The login container is not shown before prepaid or postpaid is chosen.
        assertFalse(loginView(R.id.loginContainer).isShown());
        click(loginView(R.id.buttonPostpaid));
        // Postpaid leaves the app for a browser intent whose query carries the language pair
        // LV-LV.
        assertEquals("https://selfcare.example/login/?portal_countlang=LV-LV&wc_zz_customer=true",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Russian turns the pair into LV-RU; the language is then set back to lv so that later
        // screens show the Latvian texts the asserts expect.
        ManaZZApplication.getPreferences().setCurrentLanguage("ru");
        click(loginView(R.id.buttonPostpaid));
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("=LV-RU&"));
        ManaZZApplication.getPreferences().setCurrentLanguage("lv");
        click(loginView(R.id.buttonPrepaid));
        ((EditText) loginView(R.id.loginUsername)).setText(NEW_USER);
        click(loginView(R.id.loginGoToRegister));
        assertTrue(view(R.id.registerSubmitPhoneBody).isShown());
        assertEquals(NEW_USER, field(R.id.registerPhoneNo).getText().toString());
        field(R.id.registerPhoneNo).setText("29100002");
        click(view(R.id.registerGoToLogin));
        assertNull(register());
        assertTrue(loginView(R.id.loginLoginBody).isShown());
        assertEquals("29100002", ((EditText) loginView(R.id.loginUsername)).getText().toString());
    }

    // Job 6: the checks of the number and code forms and the stand-in's refusals
    @Test
    public void phoneNumberFormChecks() {
        openPhoneNumberForm();
        // Seven digits are refused with the eight-digit message.
        field(R.id.registerPhoneNo).setText("2910000");
        click(view(R.id.registerManualRegister));
        assertEquals("Ievadiet pareizu tālruņa numuru (8 cipari).", closeDialog(DialogFragment.TAG_ERROR_DIALOG));
        // A well-formed number that the server does not know is refused with its own message.
        field(R.id.registerPhoneNo).setText("29999999");
        click(view(R.id.registerManualRegister));
        assertEquals("Šis numurs nav mūsu tīklā.", closeDialog(DialogFragment.TAG_ERROR_DIALOG));
        field(R.id.registerPhoneNo).setText(NEW_USER);
        click(view(R.id.registerManualRegister));
        waitFor("the code form", () -> view(R.id.registerRegistrationCode).isShown());
        // An empty code gives the wrong-code error before the terms are considered; with the right
        // code and terms unticked, the terms error follows.
        click(view(R.id.registerFinish));
        assertEquals(WRONG_CODE, closeDialog(DialogFragment.TAG_ERROR_DIALOG));
        field(R.id.registerRegistrationCode).setText(smsCode(NEW_USER));
        click(view(R.id.registerFinish));
        assertEquals(TERMS, closeDialog(DialogFragment.TAG_ERROR_DIALOG));
        // A five-digit code is refused even with terms ticked, and the number stays unregistered.
        field(R.id.registerRegistrationCode).setText("12345");
        click(view(R.id.registerTerms));
        click(view(R.id.registerFinish));
        assertEquals(WRONG_CODE, closeDialog(DialogFragment.TAG_ERROR_DIALOG));
        assertFalse(server.subscriber(NEW_USER).registered);
    }

    // Jobs 7 and 9: terms on the "your number" screen, the terms link, and "Not you?"
    @Test
    public void yourNumberScreenChecks() {
        showYourNumberScreen("29100003");
        // Auto-register before the terms box is ticked is refused with the terms message.
        click(view(R.id.registerAutoRegister));
        assertEquals(TERMS, closeDialog(DialogFragment.TAG_ERROR_DIALOG));
        // The terms link starts a browser intent for the server's terms page.
        click(view(R.id.registerTermsLink));
        assertEquals("http://localhost:8089/terms", shadowOf(activity).getNextStartedActivity().getDataString());
        // "Not you?" returns to the number form and logs no one in.
        click(view(R.id.registerNotYou));
        assertTrue(view(R.id.registerSubmitPhoneBody).isShown());
        assertFalse(ManaZZApplication.getAccountManager().isUserLoggedIn());
    }

    // Job 8: the password checks of the profile form
    @Test
    public void profileFormChecks() {
        openPhoneNumberForm();
        registerByCode(NEW_USER);
        // With only the new password filled, the form asks for both fields.
        field(R.id.profileNewPassword).setText("Ilze1990");
        click(view(R.id.profileSave));
        assertEquals("Aizpildiet jaunās paroles un atkārtojuma laukus.", closeDialog("ProfileFormErrorDialog"));
        // "ilzeilze" has eight letters but no digit, so it fails the letters-and-digits rule.
        field(R.id.profileNewPassword).setText("ilzeilze");
        field(R.id.profileRepeatPassword).setText("ilzeilze");
        click(view(R.id.profileSave));
        assertEquals("Parolei jābūt vismaz 6 simbolus garai, ar burtiem un cipariem.",
                closeDialog("ProfileFormErrorDialog"));
        field(R.id.profileNewPassword).setText("Ilze1990");
        // Two valid but different passwords give the mismatch message; the form stays open and the
        // server holds no password.
        field(R.id.profileRepeatPassword).setText("Ilze1991");
        click(view(R.id.profileSave));
        assertEquals("Jaunās paroles nesakrīt.", closeDialog("ProfileFormErrorDialog"));
        assertTrue(view(R.id.registerProfile).isShown());
        assertNull(server.subscriber(NEW_USER).password);
    }

    // Jobs 3, 4, 6 and 8: the validator's edges that the forms' checks above do not reach
    @Test
    public void validatorRules() {
        // Nine digits exceed the eight-digit number length.
        assertFalse(UserDataValidator.isUsernameValid("291000011"));
        // "abc123" passes with six characters mixing letters and digits, "abc12" fails at five
        // characters, and "123456" fails for lack of a letter.
        assertTrue(UserDataValidator.isPasswordValid("abc123"));
        assertFalse(UserDataValidator.isPasswordValid("abc12"));
        assertFalse(UserDataValidator.isPasswordValid("123456"));
    }

    /** Starts the app without a subscriber at this address and goes from login to registration. */
    private void openPhoneNumberForm() {
        server.setSubscriberIp(USER, null);
        launch();
        waitFor("the login form", () -> loginView(R.id.loginLoginBody).getVisibility() == View.VISIBLE);
        click(loginView(R.id.buttonPrepaid));
        click(loginView(R.id.loginGoToRegister));
        assertTrue(view(R.id.registerSubmitPhoneBody).isShown());
    }

    /** Registers the number with the code from its SMS, up to the profile form. */
    private void registerByCode(String number) {
        field(R.id.registerPhoneNo).setText(number);
        click(view(R.id.registerManualRegister));
        waitFor("the code form", () -> view(R.id.registerRegistrationCode).isShown());
        // The code is read from the SMS that the server recorded for this number.
        field(R.id.registerRegistrationCode).setText(smsCode(number));
        click(view(R.id.registerTerms));
        click(view(R.id.registerFinish));
        waitFor("the profile form", () -> view(R.id.registerProfile).isShown());
    }

    /** Starts the app with the unregistered subscriber at this address. */
    private void showYourNumberScreen(String number) {
        server.setSubscriberIp(number, "127.0.0.1");
        launch();
        waitFor("the number of this address", () -> register() != null
                && view(R.id.registerYourPhoneNoBody).isShown());
    }

    private String smsCode(String number) {
        // Takes the six digits that end the last SMS; for example, a message ending in 654321
        // gives 654321, and a message with no such ending fails the assert.
        Matcher code = Pattern.compile("\\d{6}$").matcher(server.lastSms(number));
        assertTrue(code.find());
        return code.group();
    }

    private RegisterFragment register() {
        Fragment register = activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_REGISTRATION_DIALOG);
        // Yields null once the fragment is gone or not added, so waits and assertNull can tell
        // that the dialog closed.
        return register != null && register.isAdded() ? (RegisterFragment) register : null;
    }

    private View view(int id) {
        // Throws NullPointerException if the registration dialog is not added.
        return register().getView().findViewById(id);
    }

    private EditText field(int id) {
        return (EditText) view(id);
    }
}
