/*
 * Shows a confirmation dialog for turning a price plan's recurrence on or off, and on approval
 * forwards the change to the tariffs fragment held by MainActivity. show(...) must run first,
 * because it fills the plan, item id and button text that onActivityCreated reads on a first
 * display. When the dialog is recreated, onSaveInstanceState and onActivityCreated carry that
 * state through a Bundle instead, with the plan stored as a JSON string.
 */
package lv.tele2.manazz.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import java.io.IOException;

import lv.tele2.manazz.MainActivity;
import lv.tele2.manazz.R;
import lv.tele2.manazz.dto.PricePlanInList;
import lv.tele2.manazz.util.GAUtils;
import lv.tele2.manazz.util.Json;

public class TariffsDialog extends DialogFragment {
    
	private static final String KEY_ITEM_ID = "lv.tele2.manazz.fragment.KEY_ITEM_ID";
	private static final String KEY_IS_RECURRENT = "lv.tele2.manazz.fragment.TAG_IS_RECURRENT";
	private static final String KEY_PLAN = "lv.tele2.manazz.fragment.KEY_PLAN";
	private boolean isRecurrent;
	private PricePlanInList plan;
	private int itemId;
	private int okButton;
	

	/**
	 * Picks the order texts when isRecurrent is true and the cancel texts otherwise. okButton is
	 * kept in a field because the button view does not exist until onActivityCreated.
	 */
	public void show(int id, boolean isRecurrent, PricePlanInList plan){
		itemId = id;
		this.isRecurrent = isRecurrent;
		this.plan = plan;
		int title;
		int message;
		if (isRecurrent){
			title = R.string.orderrecurrent_titlemsg;
			message = R.string.orderrecurrent_infomsg;
			okButton = R.string.orderrecurrent_confirm_button;
		} else {
			title = R.string.cancelrecurrent_titlemsg;
			message = R.string.cancelrecurrent_infomsg;
			okButton = R.string.cancelrecurrent_confirm_button;
		}
		this.show(title,message);
	}
	
	@Override
	public void onActivityCreated(Bundle savedState) {
	    super.onActivityCreated(savedState);
	    if(savedState==null){
	        // On a first display, fills the "{0}" placeholder in the message with the plan name,
	        // so plan must already be set by show(...).
	        getMessageView().setText(getMessageView().getText().toString().replace("{0}", plan.getName()));
	        getApproveButton().setTextRes(okButton);
	    }else{
	        // Reads back the texts that onSaveInstanceState stored under each view's id, turned
	        // into a string.
	        getMessageView().setText(savedState.getString(getMessageView().getId() + ""));
	        getApproveButton().setText(savedState.getString(getApproveButton().getId() + ""));
	        itemId = savedState.getInt(KEY_ITEM_ID);
	        isRecurrent = savedState.getBoolean(KEY_IS_RECURRENT);
	        try{
	            plan = Json.toObject(savedState.getString(KEY_PLAN), PricePlanInList.class);
	        }catch(IOException ex){
	            // A plan that fails to parse cannot be rebuilt, so restoring stops here instead of
	            // going on with a null plan.
	            throw new IllegalArgumentException("Cannot restore state, plan not valid");
	        }
	    }
	    // The approve button is made visible on both paths, whether the dialog is new or restored.
	    getApproveButton().setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		GAUtils.sendUIEvent(GAUtils.Action.button_press,
				GAUtils.Label.cancel_recurrency_change);
	}

	@Override
	protected void onApprove() {
		GAUtils.sendUIEvent(GAUtils.Action.button_press,
				isRecurrent ? GAUtils.Label.order_recurrency_
						: GAUtils.Label.cancel_recurrency_, plan.getId());
		// The same isRecurrent flag chooses both the analytics label and the request sent with
		// plan and itemId.
		MainActivity.getInstance().getTariffsFragment()
				.sendChangeRecurrent(plan, isRecurrent, itemId);
		dismiss();
	}
	
	 @Override
    public void onSaveInstanceState(Bundle outState) {
	    try{
	        // Serializing the plan can throw IOException, which is rethrown unchecked so state is
	        // never saved without it.
	        outState.putString(KEY_PLAN, Json.fromObject(plan));
	    }catch(IOException ex){
	        throw new IllegalArgumentException("Cannot save state, plan not valid");
	    }
	    outState.putInt(KEY_ITEM_ID, itemId);
	    outState.putBoolean(KEY_IS_RECURRENT, isRecurrent);
	    outState.putString(getMessageView().getId() + "", getMessageView().getText().toString());
	    outState.putString(getApproveButton().getId() + "", getApproveButton().getText().toString());
	    // The base class saves its own state after the dialog's keys are written.
	    super.onSaveInstanceState(outState);
	 }
	
	 @Override
	 public void onDismiss(DialogInterface dialog) {
	     super.onDismiss(dialog);
	     // Runs after every dismissal, whether approved or cancelled, so the tariffs list is reset
	     // either way.
	     MainActivity.getInstance().getTariffsFragment().resetItems();
	 }


}
