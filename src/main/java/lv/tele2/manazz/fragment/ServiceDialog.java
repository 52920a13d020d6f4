/*
 * Shows a confirmation dialog for switching one service on or off and, on approval, asks the
 * services list to carry out the change. show() stores the service id and current state and picks
 * title, message and button texts for the deactivate or activate case. onActivityCreated then
 * applies those button texts, or restores them from the saved state after recreation. onApprove
 * calls ServicesFragment.activate or deactivate through MainActivity and closes the dialog.
 */
package lv.tele2.manazz.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import lv.tele2.manazz.MainActivity;
import lv.tele2.manazz.R;

public class ServiceDialog extends DialogFragment {

	private static final String KEY_SERVICE_ID = "lv.tele2.manazz.fragment.KEY_SERVICE_ID";
	private static final String KEY_IS_ACTIVE = "lv.tele2.manazz.fragment.KEY_IS_ACTIVE";

	/**
	 * Id of the service the dialog is about, set by show() and restored in onActivityCreated;
	 * onApprove passes it on.
	 */
	private int serviceId;

	/**
	 * Current state of the service: true means approving turns it off, false means approving turns
	 * it on.
	 */
	private boolean isActive;

	/**
	 * String resource id chosen in show() and applied to the approve button in onActivityCreated;
	 * it is not saved, so after recreation the button text comes from the saved state instead.
	 */
	private int okButton;

	private int cancelButton;

	public void show(int serviceId, boolean isActive) {
		this.serviceId = serviceId;
		this.isActive = isActive;

		int title;
		int message;

		// An active service gets the deactivate texts and an inactive one the activate texts, so
		// the same dialog serves both directions.
		if (isActive) {
			title = R.string.servicedeactivatedialogtitle_label;
			message = R.string.servicedeactivatedialogmessage_label;
			okButton = R.string.servicedeactivatedialogok_button;
			cancelButton = R.string.servicedeactivatedialogcancel_button;
		} else {
			title = R.string.serviceactivatedialogtitle_label;
			message = R.string.serviceactivatedialogmessage_label;
			okButton = R.string.serviceactivatedialogok_button;
			cancelButton = R.string.serviceactivatedialogcancel_button;
		}

		super.show(title, message);
	}

	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A fresh dialog takes its labels from the resource ids picked in show(). A recreated one
		// has lost those fields, so it reads back the texts and fields that onSaveInstanceState
		// stored.
		if (savedInstanceState == null) {
			getApproveButton().setTextRes(okButton);
			getDenyButton().setTextRes(cancelButton);
		} else {
			// Keys are the button view ids as strings, matching the keys written in
			// onSaveInstanceState.
			getDenyButton().setText(savedInstanceState.getString("" + getDenyButton().getId()));
			getApproveButton().setText(savedInstanceState.getString("" + getApproveButton().getId()));

			serviceId = savedInstanceState.getInt(KEY_SERVICE_ID);
			isActive = savedInstanceState.getBoolean(KEY_IS_ACTIVE);
		}
		// The approve button is shown in both branches, so it stays visible after recreation as
		// well.
		getApproveButton().setVisibility(View.VISIBLE);
	}

	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	/**
	 * The branch depends on isActive: e.g. isActive true leads to deactivate(serviceId). The
	 * dialog closes right away; the result is reported by ServicesFragment.
	 */
	protected void onApprove() {
		// do the activate/deactivate service
		if (isActive) {
			// deactivate
			MainActivity.getInstance().getServicesFragment().deactivate(serviceId);
		} else {
			MainActivity.getInstance().getServicesFragment().activate(serviceId);
		}
		dismiss();
	}

	/**
	 * Stores the id, the state and both button texts, which are everything onActivityCreated needs
	 * to rebuild the dialog when savedInstanceState is not null.
	 */
	public void onSaveInstanceState(final Bundle outState) {
		outState.putInt(KEY_SERVICE_ID, serviceId);
		outState.putBoolean(KEY_IS_ACTIVE, isActive);
		outState.putString("" + getDenyButton().getId(), getDenyButton().getText().toString());
		outState.putString("" + getApproveButton().getId(), getApproveButton().getText().toString());
		super.onSaveInstanceState(outState);
	}

	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
	}
}
