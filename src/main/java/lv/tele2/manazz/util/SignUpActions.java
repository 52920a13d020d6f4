/*
 * Callbacks a sign-up host implements to switch between registration and login and to submit each.
 */
package lv.tele2.manazz.util;

public interface SignUpActions {

    void switchToRegistration(boolean animate, String missingPassword);
    void switchToLogin(boolean animate, String missingUsername);
    void onRegister();
    void onLogin();

}
