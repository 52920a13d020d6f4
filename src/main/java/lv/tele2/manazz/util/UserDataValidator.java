/*
 * Validates sign-up input: the username must be an eight-digit number, and the password must have
 * six or more characters including a letter and a digit.
 */
package lv.tele2.manazz.util;

import android.util.Log;

import java.util.regex.Pattern;

public class UserDataValidator {

    private static final String TAG = UserDataValidator.class.getSimpleName();

    /**
     * Accepts 10000000 to 99999999. "01234567" parses to 1234567 and fails, and non-numeric or
     * int-overflowing input returns false.
     */
    public static boolean isUsernameValid(CharSequence username){
        try{
            int msisdn = Integer.parseInt(username.toString());
            return msisdn > 9999999 && msisdn < 100000000;
        } catch (NumberFormatException e) {
            Log.w(TAG, "password contains not only numbers", e);
        }

        return false;
    }
    public static boolean isPasswordValid(String password){
        return password.length() > 5
                && Pattern.matches(".*[a-zA-Z]+.*", password)
                && Pattern.matches(".*[0-9]+.*", password);
    }

}
