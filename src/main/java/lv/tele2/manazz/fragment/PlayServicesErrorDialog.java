/*
 * Shows a dialog about a Google Play Services error code and lets the user either open the Play
 * Store page for Play Services or opt out of future prompts. The static show method creates the
 * dialog at most once per fragment manager and passes the code in through the arguments bundle.
 * onActivityCreated reads that code back and fills the views. onApprove and onDeny then act on the
 * user's choice.
 */
package lv.tele2.manazz.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;

import lv.tele2.manazz.MainActivity;
import lv.tele2.manazz.ManaZZApplication;
import lv.tele2.manazz.R;

public class PlayServicesErrorDialog extends DialogFragment {

    private static final String TAG = PlayServicesErrorDialog.class.getSimpleName();
    private static final String KEY_ERROR_ID = "lv.tele2.manazz.fragment.KEY_ERROR_ID";

    /**
     * Stays -1 until onActivityCreated reads the arguments, so onApprove does nothing if called
     * before then.
     */
    private int errorCode = -1;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on the arguments bundle that show sets. For a code other than the two cases
        // below, the title, message and approve button get no content, and only the deny button is
        // set up.
        errorCode = getArguments().getInt(KEY_ERROR_ID);

        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                loadMissingServicesContent();
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                loadUpdateServicesContent();
                break;
        }

        // The "do not bother again" button is shown for every error code, whether or not it is
        // handled.
        getDenyButton().setTextRes(R.string.PlayServices_DoNotBotherAgain);
        getDenyButton().setVisibility(View.VISIBLE);
    }

    private void loadUpdateServicesContent() {
        getTitleView().setTextRes(R.string.PlayServices_NeedUpdate_Title);
        getMessageView().setTextRes(R.string.PlayServices_NeedUpdate_Message);
        getApproveButton().setTextRes(R.string.PlayServices_NeedUpdate_Download);

        getTitleView().setVisibility(View.VISIBLE);
        getMessageView().setVisibility(View.VISIBLE);
        getApproveButton().setVisibility(View.VISIBLE);
    }

    private void loadMissingServicesContent() {
        getTitleView().setTextRes(R.string.PlayServices_NoServices_Title);
        getMessageView().setTextRes(R.string.PlayServices_NoServices_Message);
        getApproveButton().setTextRes(R.string.PlayServices_NoServices_Download);

        getTitleView().setVisibility(View.VISIBLE);
        getMessageView().setVisibility(View.VISIBLE);
        getApproveButton().setVisibility(View.VISIBLE);
    }

    @Override
    protected void onApprove() {
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
            // Both handled codes share one action, because missing and outdated services are both
            // fixed from the same store page.
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                goToGooglePlay();
        }
    }

    private void goToGooglePlay() {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
        startActivityForResult(goToMarket, 0);
    }

    @Override
    protected void onDeny() {
        // The parent's deny handling runs first, and then the opt-out is saved so the app can skip
        // this dialog later.
        super.onDeny();
        ManaZZApplication.getPreferences()
                .setShowServicesDialog(false);
    }

    public static void show(int resultCode, MainActivity mainActivity) {

        FragmentManager manager = mainActivity.getSupportFragmentManager();
        PlayServicesErrorDialog playServicesDialog = (PlayServicesErrorDialog)
                manager.findFragmentByTag(TAG);

        // If a dialog with this tag already exists, nothing happens, and that dialog keeps its
        // original error code.
        if (null == playServicesDialog) {
            playServicesDialog = new PlayServicesErrorDialog();
            Bundle args = new Bundle();
            args.putInt(KEY_ERROR_ID, resultCode);
            playServicesDialog.setArguments(args);
            playServicesDialog.setFragmentManager(manager);

            playServicesDialog.show(manager, TAG);
        }
    }
}
