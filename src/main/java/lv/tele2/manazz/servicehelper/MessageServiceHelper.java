package lv.tele2.manazz.servicehelper;

import lv.tele2.manazz.ManaZZApplication;
import lv.tele2.manazz.serviceimpl.ServiceLocator;

/**
 * Application texts in the current language. String resources hold the message keys.
 */
public class MessageServiceHelper {

    /**
     * Downloads the changed texts in the background.
     */
    public static void loadMessages() {
        // Has no callback, so nothing is notified when loading ends or fails.
        ServiceTaskManager.startTask("loadMessages", new ServiceTask<Void>() {
            @Override
            protected Void doInBackground() {
                ServiceLocator.getMessageService().loadMessages();
                return null;
            }
        });
    }

    public static String getMessage(int resId) {
        // The string resource holds the key, not the shown text.
        return getMessage(ManaZZApplication.getContext().getString(resId));
    }

    public static String getMessage(CharSequence key) {
        // Throws NullPointerException on a null key, unlike the String overload.
        return getMessage(key.toString());
    }

    /**
     * The text for the current language, else the key itself.
     */
    public static String getMessage(String key) {
        // A null key gives null instead of a lookup.
        if (key == null) {
            return null;
        }
        // The language is read on every call, so a change applies to the next lookup.
        return ServiceLocator.getMessageService().getMessage(ManaZZApplication.getPreferences().getCurrentLanguage(), key);
    }
}
