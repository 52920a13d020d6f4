package lv.tele2.manazz.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import lv.tele2.manazz.MainActivity;

/**
 * Base of the full-window screens shown over the main tabs; has an options menu and keeps the
 * host activity and its action bar for subclasses.
 */
public class WindowFragment extends Fragment {
    protected MainActivity activity;
    protected ActionBar actionBar;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the fragment is attached to any other activity.
        this.activity = (MainActivity) activity;
        // The platform action bar, which is null when the activity's theme has none.
        this.actionBar = activity.getActionBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the subclasses' onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);
    }
}
