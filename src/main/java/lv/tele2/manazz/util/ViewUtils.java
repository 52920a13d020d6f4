package lv.tele2.manazz.util;

import android.content.Context;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

/**
 * Small helpers for views.
 */
public class ViewUtils {

    /**
     * Hides the soft keyboard shown for the window that holds the given view.
     */
    public static void hideKeyboard(ViewGroup view) {
        // getWindowToken() is null before the view is attached; then nothing is hidden.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hide the keyboard however it was shown.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
