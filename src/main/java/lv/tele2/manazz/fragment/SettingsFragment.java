/*
 * Hosts a ProfileForm in its settings mode, with its own progress view, and loads the profile when
 * first created. The refresh menu item reloads the form. isRefreshing blocks repeated refreshes
 * until the form reports back through onDataGet. The options menu is reduced to refresh and
 * logout, and the action bar is given the profile title in standard navigation mode.
 */
package lv.tele2.manazz.fragment;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import lv.tele2.manazz.R;
import lv.tele2.manazz.dto.GetUserProfileData;
import lv.tele2.manazz.dto.SaveUserData;
import lv.tele2.manazz.servicehelper.MessageServiceHelper;
import lv.tele2.manazz.serviceimpl.ServiceError;
import lv.tele2.manazz.util.GAUtils;
import lv.tele2.manazz.view.ProfileForm;

public class SettingsFragment extends WindowFragment implements ProfileForm.OnFormActionsListener {
	private ProfileForm profileForm;
	/**
	 * Set when a refresh starts and cleared in onDataGet, so refresh presses during a load are
	 * ignored.
	 */
	private boolean isRefreshing = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_setings, container, false);

		profileForm = (ProfileForm) root.findViewById(R.id.settingsProfile);
		profileForm.setFragmentManager(getFragmentManager());
		// settings form type
		profileForm.setFormType(ProfileForm.FORM_FOR_SETTINGS);
		// The form is configured for the settings layout and given the loading view before any
		// load starts.
		profileForm.setProgressBar(root.findViewById(R.id.settingsLoading));

		// Registering this fragment lets onDataGet clear isRefreshing when a load ends.
		profileForm.setOnFormActionsListener(this);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity.supportInvalidateOptionsMenu();
		// Data is requested only on a fresh creation; a recreation sends no request from here.
		if (savedInstanceState == null) {
			profileForm.loadData();
		}
		activity.supportInvalidateOptionsMenu();
		if (activity.getIntent() != null) {
			// Clears the action of the activity's intent, so later reads of
			// getIntent().getAction() return null.
			activity.getIntent().setAction(null);
		}

		activity.supportInvalidateOptionsMenu();
	}

	public void loadData() {
		profileForm.loadData();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Hides every menu item except refresh and logout, whatever other items are already in the
		// menu.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);
			if (menuItem.getItemId() != R.id.action_refresh &&
					menuItem.getItemId() != R.id.action_logout) {
				menuItem.setVisible(false);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);

		actionBar.setTitle(MessageServiceHelper.getMessage(
				R.string.settingsprofilemyinfo_label));
		// standard navigation mode
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The initial load in onActivityCreated does not set this flag, so a refresh pressed
		// during that load still runs.
		if (item.getItemId() == R.id.action_refresh && !isRefreshing) {
			isRefreshing = true;
			loadData();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onFormSkip() {
	}

	@Override
	public void onUserProfileDataSaved(SaveUserData userData) {
	}

	/**
	 * Runs for success and error alike, so a failed load does not block later refreshes.
	 */
	@Override
	public void onDataGet(GetUserProfileData profileData, ServiceError error) {
		isRefreshing = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Starts screen tracking here, paired with the stop call in onStop.
		GAUtils.setScreenStart(SettingsFragment.class);
	}

	@Override
	public void onStop() {
		super.onStop();
		GAUtils.setScreenStop();
	}
}
