/*
 * Keeps app settings in the default SharedPreferences: the language, the last logout time, whether
 * to show the services dialog, a temporary last-update time and per-plan overrides. The
 * constructor creates one editor, and every setter reuses it. Each setter calls commit, so the
 * write finishes before the setter returns. Each getter supplies its own default when its key is
 * absent.
 */
package lv.tele2.manazz.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

import lv.tele2.manazz.Constants;

public class Preferences {

    private static final String KEY_LOGOUT = "lv.tele2.manazz.KEY_LOGOUT";
    private static final String KEY_PLAY_SERVICES_DIALOG = "lv.tele2.manazz.KEY_PLAY_SERVICES_DIALOG";
    private static final String KEY_TMP_LAST_UPDATE = "lv.tele2.manazz.KEY_TMP_LAST_UPDATE";
    private static final String KEY_REC_CHANGED_ = "lv.tele2.manazz.KEY_REC_CHANGED_";
    private static final String KEY_RECURRENT_PLAN_ = "lv.tele2.manazz.KEY_RECURRENT_PLAN_";
    private static final String KEY_ENABLED_REC_PLAN_ = "lv.tele2.manazz.KEY_ENABLED_REC_PLAN_";
    private static final String KEY_LANGUAGE = "lv.tele2.manazz.KEY_LANGUAGE";

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private boolean showServicesDialog;

    protected Preferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
    }

    public String getCurrentLanguage() {
        return preferences.getString(KEY_LANGUAGE, Constants.DEFAULT_LANGUAGE);
    }

    public void setCurrentLanguage(String lang) {
        editor.putString(KEY_LANGUAGE, lang).commit();
    }

    public void setLogoutTime(long logoutTime) {
        editor.putLong(KEY_LOGOUT, logoutTime).commit();
    }

    /**
     * Auto-login is allowed once the configured period has passed since logout. For logout time T
     * and period P, this turns true only when now exceeds T + P. With no logout stored, T is 0.
     */
    public boolean canAutoLogin() {
        long loggedOutAt = preferences.getLong(KEY_LOGOUT, 0);
        long logOutPeriod = Constants.ALLOW_AUTOLOGIN_AFTER;
        return System.currentTimeMillis() > (loggedOutAt + logOutPeriod);
    }

    public void setShowServicesDialog(boolean showServicesDialog) {
        editor.putBoolean(KEY_PLAY_SERVICES_DIALOG, showServicesDialog).commit();
    }

    /**
     * Defaults to true, so the dialog shows until false has been stored.
     */
    public boolean getShowServicesDialog() {
        return preferences.getBoolean(KEY_PLAY_SERVICES_DIALOG, true);
    }

    public void setTmpLastUpdateDate(Date responseReceived) {
        editor.putLong(KEY_TMP_LAST_UPDATE, responseReceived.getTime()).commit();
    }

    /**
     * With nothing stored, this returns the current time.
     */
    public Date getTmpLastUpdateDate() {
        return new Date(preferences.getLong(KEY_TMP_LAST_UPDATE, new Date().getTime()));
    }

    /**
     * The stored override applies only while its change timestamp lies in the future; otherwise
     * the caller's value wins. This reads the KEY_ENABLED_REC_PLAN_ entry, isRecurrent the
     * KEY_RECURRENT_PLAN_ one.
     */
    public boolean isEnabled(int id, boolean enabled) {
        long now = new Date().getTime();
        long recChanged = preferences.getLong(KEY_REC_CHANGED_ + id, 0L);
        return recChanged > now ? preferences.getBoolean(KEY_ENABLED_REC_PLAN_ + id, enabled)
                : enabled;
    }

    /**
     * Keys append the id, so id 7 reads the key ending in KEY_REC_CHANGED_7. With no timestamp
     * stored the value is 0, which is never in the future, so the caller's value is returned.
     */
    public boolean isRecurrent(int id, boolean recurrent) {
        long now = new Date().getTime();
        long recChanged = preferences.getLong(KEY_REC_CHANGED_ + id, 0L);
        return recChanged > now ? preferences.getBoolean(KEY_RECURRENT_PLAN_ + id, recurrent)
                : recurrent;
    }
}
