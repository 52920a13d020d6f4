package lv.tele2.manazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.view.View;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import lv.tele2.manazz.authorization.LocalAccountManager;
import lv.tele2.manazz.fragment.DialogFragment;

/**
 * Sign-in (jobs 1-5) and the saved account with logout (job 10), through the login dialog.
 */
public class SignInTest extends AppTestBase {

    /**
     * Shown for a number that is not 8 digits, both at login and when ordering a password.
     */
    private static final String BAD_NUMBER = "Ievadiet pareizu tālruņa numuru (8 cipari).";

    // Job 1: nobody has this address: the prepaid/postpaid choice, then the empty login form
    @Test
    public void job1UnknownAddressOpensTheLoginForm() {
        // No subscriber has this address, so login by IP cannot happen.
        server.setSubscriberIp(USER, null);
        showLoginForm();
        assertEquals("", field(R.id.loginUsername).getText().toString());
        assertFalse(ManaZZApplication.getAccountManager().isUserLoggedIn());
    }

    // Job 2: the subscriber of this address logs in by IP and the main screen loads
    @Test
    public void job2AutoLoginByAddress() {
        launchLoggedIn();
        waitFor("the balance", () -> screenText(activity).contains("€ 12.50"));
        // The account is named by the phone number.
        assertEquals(USER, ManaZZApplication.getAccountManager().getAccount().name);
    }

    // Job 3: number and password, the profile check, the main screen
    @Test
    public void job3LogInWithPassword() {
        server.setSubscriberIp(USER, null);
        showLoginForm();
        logIn(USER, PASSWORD);
        waitFor("the balance", () -> !activity.getLoginFragment().isAdded()
                && screenText(activity).contains("€ 12.50"));
        assertTrue(ShadowToast.showedToast("Jūs esat pieslēdzies"));
    }

    // Job 4: a temporary password leads to the permanent password form
    @Test
    public void job4PermanentPasswordAfterTemporary() {
        server.setSubscriberIp(USER, null);
        showLoginForm();
        // A temporary password logs in but leads to the permanent password form, not to the main
        // screen.
        logIn(USER, orderTemporaryPassword(USER));
        waitFor("the permanent password form", () -> loginView(R.id.loginCreatePermamentPasswordBody).isShown());
        field(R.id.loginPassPermament).setText("Jauna123");
        field(R.id.loginPassPermanentConfirm).setText("Jauna123");
        click(loginView(R.id.loginSavePassword));
        waitFor("the main screen", () -> !activity.getLoginFragment().isAdded());
        assertTrue(ShadowToast.showedToast("Parole saglabāta"));
        // The new password replaces the old one on the server.
        assertEquals("Jauna123", server.subscriber(USER).password);
    }

    // Job 5: a temporary password by SMS
    @Test
    public void job5OrderTemporaryPassword() {
        server.setSubscriberIp(USER, null);
        showLoginForm();
        field(R.id.loginUsername).setText(USER);
        click(loginView(R.id.loginOrderNewPassword));
        assertEquals("Pagaidu parole nosūtīta īsziņā.", closeDialog(DialogFragment.TAG_ERROR_DIALOG));
        // A temporary password is "pw" followed by digits, as orderTemporaryPassword reads it.
        assertTrue(server.lastSms(USER).startsWith("Pagaidu parole: pw"));
    }

    // Job 10: logout forgets the saved account; the login form comes back without IP auto-login
    @Test
    public void job10LogoutForgetsTheSavedAccount() {
        launchLoggedIn();
        assertEquals(1, savedAccounts());
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        waitFor("the login form", () -> activity.getLoginFragment().isAdded()
                && loginView(R.id.loginLoginBody).getVisibility() == View.VISIBLE);
        assertFalse(ManaZZApplication.getAccountManager().isUserLoggedIn());
        assertEquals(0, savedAccounts());
        // The number stays in the form even though the account is gone.
        assertEquals(USER, field(R.id.loginUsername).getText().toString());
    }

    // Job 10: an account saved by an earlier run starts logged in, without the login dialog
    @Test
    public void job10SavedAccountStartsLoggedIn() {
        launchLoggedIn();
        controller.pause().stop().destroy();
        LocalAccountManager accounts = ManaZZApplication.getAccountManager();
        // This clears only the login in memory; the saved account stays, and reInit reads it back
        // as a new run would.
        accounts.logout();
        accounts.reInit();
        // No address matches any more, so the balance below can only come from the saved account.
        server.setSubscriberIp(USER, null);
        launch();
        waitFor("the balance", () -> screenText(activity).contains("€ 12.50"));
        assertFalse(activity.getLoginFragment().isAdded());
    }

    // Jobs 3 and 5: the checks of the login form and the stand-in's refusals
    @Test
    public void loginFormChecks() {
        server.setSubscriberIp(USER, null);
        showLoginForm();
        // An empty number is rejected with the same text as a malformed one.
        logIn("", PASSWORD);
        assertEquals(BAD_NUMBER, closeDialog(DialogFragment.TAG_ERROR_DIALOG));
        // "2910000" has 7 digits, one short of 8.
        logIn("2910000", PASSWORD);
        assertEquals(BAD_NUMBER, closeDialog(DialogFragment.TAG_ERROR_DIALOG));
        logIn(USER, "");
        assertEquals("Ievadiet paroli.", closeDialog(DialogFragment.TAG_ERROR_DIALOG));
        // A valid number with a wrong password is refused by the server, not by the form.
        logIn(USER, "Parole124");
        assertEquals("Nepareizs tālruņa numurs vai parole.", closeDialog(DialogFragment.TAG_ERROR_DIALOG));
        field(R.id.loginUsername).setText("2910000");
        click(loginView(R.id.loginOrderNewPassword));
        assertEquals(BAD_NUMBER, closeDialog(DialogFragment.TAG_ERROR_DIALOG));
        // Eight digits, but the number is not registered.
        field(R.id.loginUsername).setText("29100004");
        click(loginView(R.id.loginOrderNewPassword));
        assertEquals("Numurs vēl nav reģistrēts. Lūdzu, reģistrējieties.",
                closeDialog(DialogFragment.TAG_ERROR_DIALOG));
        assertFalse(ManaZZApplication.getAccountManager().isUserLoggedIn());
    }

    // Job 4: the checks of the permanent password form
    @Test
    public void permanentPasswordChecks() {
        server.setSubscriberIp(USER, null);
        showLoginForm();
        logIn(USER, orderTemporaryPassword(USER));
        waitFor("the permanent password form", () -> loginView(R.id.loginCreatePermamentPasswordBody).isShown());
        // "jauna" has 5 characters and no digits.
        field(R.id.loginPassPermament).setText("jauna");
        field(R.id.loginPassPermanentConfirm).setText("jauna");
        click(loginView(R.id.loginSavePassword));
        assertEquals("Parolei jābūt vismaz 6 simbolus garai, ar burtiem un cipariem.",
                closeDialog(DialogFragment.TAG_ERROR_DIALOG));
        field(R.id.loginPassPermament).setText("Jauna123");
        field(R.id.loginPassPermanentConfirm).setText("Jauna124");
        click(loginView(R.id.loginSavePassword));
        assertEquals("Jaunās paroles nesakrīt.", closeDialog(DialogFragment.TAG_ERROR_DIALOG));
        // Neither failed attempt changes the server's password.
        assertEquals(PASSWORD, server.subscriber(USER).password);
    }

    // Jobs 2, 3 and 10: auto-login turned off in the profile: no IP login, and a password login
    // is not saved
    @Test
    public void withoutAutoLoginNothingIsSaved() {
        // Subscriber 29100002 has auto-login turned off: a match on the address fills in the
        // number but logs no one in.
        server.setSubscriberIp("29100002", "127.0.0.1");
        showLoginForm();
        // The skipped IP login raises no error dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(DialogFragment.TAG_ERROR_DIALOG));
        assertEquals("29100002", field(R.id.loginUsername).getText().toString());
        field(R.id.loginPassword).setText("Parole456");
        click(loginView(R.id.loginLogin));
        waitFor("the balance", () -> screenText(activity).contains("€ 0.80"));
        assertTrue(ManaZZApplication.getAccountManager().isUserLoggedIn());
        // The login works, but no account is saved.
        assertEquals(0, savedAccounts());
    }

    /** Starts the app and chooses prepaid once the address lookup has led to the login form. */
    private void showLoginForm() {
        launch();
        waitFor("the login form", () -> loginView(R.id.loginLoginBody).getVisibility() == View.VISIBLE);
        // Prepaid must be chosen before the login body counts as shown.
        click(loginView(R.id.buttonPrepaid));
        assertTrue(loginView(R.id.loginLoginBody).isShown());
    }

    /** Orders a temporary password from the login form and reads it from the SMS. */
    private String orderTemporaryPassword(String number) {
        field(R.id.loginUsername).setText(number);
        click(loginView(R.id.loginOrderNewPassword));
        // The SMS notice opens in the error dialog, which must be closed before going on.
        closeDialog(DialogFragment.TAG_ERROR_DIALOG);
        // A temporary password is "pw" and four digits, and the first match is returned.
        Matcher password = Pattern.compile("pw\\d{4}").matcher(server.lastSms(number));
        assertTrue(password.find());
        return password.group();
    }

    private EditText field(int id) {
        return (EditText) loginView(id);
    }

    private int savedAccounts() {
        return AccountManager.get(activity).getAccountsByType(LocalAccountManager.MANAZZ_ACCOUNT_TYPE).length;
    }
}
