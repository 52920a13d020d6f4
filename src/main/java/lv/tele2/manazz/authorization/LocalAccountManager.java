package lv.tele2.manazz.authorization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;

import lv.tele2.manazz.dto.AuthResponse;
import lv.tele2.manazz.util.DateUtil;

/**
 * Keeps the current user account and its auth data,
 * persisting them in AccountManager when autologin is enabled
 */
public class LocalAccountManager {
    private static final String TAG = LocalAccountManager.class.getSimpleName();

    public static final String              KEY_ACCESS_TOKEN            = "lv.tele2.manazz.KEY_ACCESS_TOKEN";
    public static final String              KEY_TOKEN_TYPE              = "lv.tele2.manazz.KEY_TOKEN_TYPE";
    public static final String              KEY_EXPIRES_IN              = "lv.tele2.manazz.KEY_EXPIRES_IN";
    public static final String              KEY_REFRESH_TOKEN           = "lv.tele2.manazz.KEY_REFRESH_TOKEN";
    public static final String              KEY_SCOPE                   = "lv.tele2.manazz.KEY_SCOPE";
    public static final String              KEY_RECEIVED_RESPONSE       = "lv.tele2.manazz.KEY_RECEIVED_RESPONSE";
    public static final String              KEY_GCM_REG_ID              = "lv.tele2.manazz.KEY_GCM_REG_ID";
    public static final String              KEY_APP_VERSION             = "lv.tele2.manazz.KEY_APP_VERSION";
    public static final String              MANAZZ_ACCOUNT_TYPE         = "lv.tele2.manazz";

    private              AccountManager     am;
    private              Account            account;
    private              AuthResponse       userData;
    private              boolean            isUserSaved                 = false;
    private              Context            context;

    /**
     * Default constructor for initializing with
     * @param context application context
     */
    public LocalAccountManager(Context context) {
        am = AccountManager.get(context);
        this.context = context;
        reInit();
    }

    /**
     * Looks for currently saved/logged in users
     */
    public void reInit() {
        Account[] accounts= am.getAccountsByType(MANAZZ_ACCOUNT_TYPE);

        // Only the first account of this type is used; any others are ignored.
        if (accounts.length > 0) {
            isUserSaved = true;
            account = accounts[0];
            // Stored data is passed through setUserData, so invalid saved values leave userData as
            // it was.
            this.setUserData(getUserData());
        } else {
            isUserSaved = false;
        }
    }

    /**
     * Adds new account but does not persist results unless user asks us to<BR/>
     * We first add user account without saving to AccountManager.<BR/>
     * If user asks we will save by calling <code>saveAccount()</code>.
     *
     * @param account
     * @param authResponse
     */
    public void addAccount(Account account, AuthResponse authResponse) {
        // Nothing reaches AccountManager here; saveToAC writes only once isUserSaved is true.
        this.account = account;
        setUserData(authResponse);
    }

    private void addAccountInternal(Account account, AuthResponse authResponse) {
        // The refresh token is stored as the account password, with an empty extras bundle.
        am.addAccountExplicitly(account, authResponse.getRefreshToken(), new Bundle());
        this.setUserData(authResponse);
    }

    /**
     * Removes account if exists
     */
    public void removeAccount() {
        if(account != null) {
            am.removeAccount(account, new RemoveCallback(), null);
        }
    }

    class RemoveCallback implements AccountManagerCallback<Boolean> {
        @Override
        public void run(AccountManagerFuture<Boolean> future) {
            Log.e(TAG, "User deleted " + future.isDone());
            Log.e(TAG, "User after delete :" + (account != null ? account.name : "null"));
            // The callback runs after removal and reloads state from AccountManager, so account
            // becomes the next stored account if one remains.
            reInit();
            Log.e(TAG, "User after reinit :" + (account != null ? account.name : "null"));
        }
    }

    /**
     * Returns active account
     * @return Account
     */
    public Account getAccount() {
        return account;
    }

    public AuthResponse getAllUserData() {
        printData("getAllUserData", userData);
        return userData;
    }

    private AuthResponse getUserData() {
        AuthResponse authResponse = new AuthResponse();

        try {
            // Parsing null or non-numeric stored text throws NumberFormatException, which gives 0.
            int expiresIn = Integer.parseInt(am.getUserData(account, KEY_EXPIRES_IN));
            authResponse.setExpiresIn(expiresIn);
        } catch (NumberFormatException nfe) {
            authResponse.setExpiresIn(0);
        }
        authResponse.setAccessToken(am.getUserData(account, KEY_ACCESS_TOKEN));
        authResponse.setTokenType(am.getUserData(account, KEY_TOKEN_TYPE));
        authResponse.setRefreshToken(am.getUserData(account, KEY_REFRESH_TOKEN));
        authResponse.setScope(am.getUserData(account, KEY_SCOPE));
        // A missing or unparseable receive time falls back to the current time.
        authResponse.setReceivedResponse(DateUtil.deserializeDateTime(am.getUserData(account, KEY_RECEIVED_RESPONSE), new Date()));

        return authResponse;
    }

    public void setUserData(AuthResponse authResponse) {
        // Invalid data never replaces userData; the last valid data is written back again.
        if(!isValid(authResponse)) {
            // invalid data is logged and not used
            Log.e(TAG, "############################");
            Log.e(TAG, "#### bade auth response ####");
            Log.e(TAG, "############################");
            if(isValid(userData)) {
                // save the last valid data again
                saveToAC(userData);
            }
        } else {
            userData = authResponse;
            printData("setUserData", userData);
            saveToAC(userData);
        }
    }

    private void saveToAC(AuthResponse authResponse) {
        // Writes happen only while isUserSaved is true, so an unsaved login stays in memory.
        if(isUserSaved) {
            // saveAccessToken only if user explicitly has allowed us to remember him.
            am.setUserData(account, KEY_ACCESS_TOKEN, authResponse.getAccessToken());
            am.setUserData(account, KEY_TOKEN_TYPE, authResponse.getTokenType());
            am.setUserData(account, KEY_EXPIRES_IN, "" + authResponse.getExpiresIn());
            am.setUserData(account,KEY_REFRESH_TOKEN, authResponse.getRefreshToken());
            am.setUserData(account, KEY_SCOPE, authResponse.getScope());
            am.setUserData(account, KEY_RECEIVED_RESPONSE, DateUtil.serializeDateTime(authResponse.getReceivedResponse()));
        }
    }

    /**
     * Every field but expiresIn must be non-null; expiresIn is not checked.
     */
    private boolean isValid(AuthResponse authResponse) {
        return authResponse != null
        && authResponse.getAccessToken() != null
        && authResponse.getReceivedResponse() != null
        && authResponse.getRefreshToken() != null
        && authResponse.getScope() != null
        && authResponse.getTokenType() != null;
    }

    // ---------------------------------- PRIVATE --------------------//
    private void printData(String tag, Object data) {
    }

    // -------------------------------- PRIVATE ------------------------//
    private String getAccessToken() {
        // An empty string is returned unless the receive time lies after now; userData must not be
        // null.
        return (userData.getReceivedResponse().after(new Date())) ? userData.getAccessToken() : "";
    }

    /**
     * Forces saving or clearing user data if user has been set
     * @param setAutoLogin user stay logged in?
     */
    public void setIsAutoLoginRequired(boolean setAutoLogin) {
        if(setAutoLogin) {
            isUserSaved = true;
            saveAccount();
        } else {
            // Clearing the flag first makes later saveToAC calls skip AccountManager during
            // removal.
            isUserSaved = false;
            unsaveAccount();
        }
    }

    private void unsaveAccount() {
        removeAccount();
    }

    private void saveAccount() {
        // account and userData must already be set, or this fails on a null value.
        addAccountInternal(account, userData);
    }

    /**
     * Remove saved user and disable autologin.
     */
    public void logoutForever() {
        // The flag and removal come first while account is still set, then logout clears the
        // fields.
        setIsAutoLoginRequired(false);
        logout();
    }

    public void logout() {
        account = null;
        userData = null;
    }

    // --------------- GCMRegistration info part ------------------//

    /**
     * Returns Registration ID from AccountManager if exists.
     * If id is not present then consider doing registration
     * @return String Id if present, empty string of nothing
     */
    public String getGCMRegId() {
        String regId = "";

        if(account != null) {
            try{
                regId = am.getUserData(account, KEY_GCM_REG_ID);
                // A missing value becomes an empty string, so callers never get null.
                if (regId == null) regId = "";
            } catch(Exception e) {
                // ignore any problems as more likely regId is not present
            }
        }
        return regId;
    }

    /**
     * Application version which is stored with registration
     * @return int version number when user was registered
     */
    public int getAppVersion() {
        int appVersion = 0;
        // Without a saved user, 0 is returned; 0 is also returned for a missing or non-numeric
        // value.
        if (isUserSaved) {
            try {
                appVersion = Integer.parseInt(am.getUserData(account, KEY_APP_VERSION));
            } catch (NumberFormatException e) {
            }
        }
        return appVersion;
    }

    /**
     * Save registration key and its application version
     * @param regId for GCM
     * @param appVersion current app version
     */
    public void saveGCMId(String regId, int appVersion) {
        if (isUserSaved) {
            am.setUserData(account, KEY_GCM_REG_ID, regId);
            am.setUserData(account, KEY_APP_VERSION, ""+appVersion);
        } else {
            // GCM data is kept only on a saved account, so an unsaved user is refused instead of
            // losing it.
            throw new IllegalStateException("User must be selected autologin for registering to GCM");
        }
    }

    public boolean isUserSaved() {
        return isUserSaved;
    }

    public boolean isUserLoggedIn() {
        return account != null;
    }

}
