/*
 * Shows or hides the view with id globalProgressBar inside the given root. Hiding uses GONE, so
 * the bar stops taking layout space.
 */
package lv.tele2.manazz.util;

import android.view.View;

import lv.tele2.manazz.R;

public class ProgressBarUtils {

    private static final int ID_PROGRESS_BAR = R.id.globalProgressBar;

    private View progressBar;

    public ProgressBarUtils(View root) {
        progressBar = root.findViewById(ID_PROGRESS_BAR);
    }

    public void show() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hide() {
        progressBar.setVisibility(View.GONE);
    }
}
