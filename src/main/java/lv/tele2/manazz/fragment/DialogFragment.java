/*
 * A reusable modal dialog fragment with a title, an optional message, optional deny and approve
 * buttons and a replaceable body area. It can be filled in two ways. The factory methods store
 * display strings in the arguments bundle. The show and showError calls store resource ids or
 * message text in fields. onActivityCreated applies one of these sources after onCreateView has
 * inflated the layout, and arguments take precedence when present. The FragmentManager-based
 * factories store the manager and tag that the show methods later use. Field state survives
 * recreation through onSaveInstanceState and is cleared in onDismiss.
 */
package lv.tele2.manazz.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import lv.tele2.manazz.R;
import lv.tele2.manazz.servicehelper.MessageServiceHelper;
import lv.tele2.manazz.view.Button;
import lv.tele2.manazz.view.TextView;

public class DialogFragment extends android.support.v4.app.DialogFragment implements View.OnClickListener {

    public static final String TAG_ERROR_DIALOG = "lv.tele2.manazz.TAG_ERROR_DIALOG";
    public static final String ID_TITLE_KEY = "lv.tele2.manazz.ID_TITLE_KEY";
    public static final String ID_MESSAGE_KEY = "lv.tele2.manazz.ID_MESSAGE_KEY";
    public static final String MESSAGE_KEY = "lv.tele2.manazz.MESSAGE_KEY";
    public static final String MESSAGE = "lv.tele2.manazz.MESSAGE";
    public static final String DENY_KEY = "lv.tele2.manazz.DENY_KEY";
    public static final String APPROVE_KEY = "lv.tele2.manazz.APPROVE_KEY";

    private static final String TAG = DialogFragment.class.getSimpleName();

    private View mView;
    private TextView mTitle;
    private TextView mDialogMessage;
    private ImageButton mClose;
    private FrameLayout mBody;
    /**
     * Resource id of the title. Null means no title; in saved state it is written as 0 and mapped
     * back to null on restore.
     */
    private Integer mTitleKeyId;
    private Integer mMessageKeyId;
    /**
     * mMessageKeyId, mMessageKey and mMessage are alternative message sources, tried in that order
     * by setValuesFromVars.
     */
    private String mMessageKey;
    private String mMessage;
    private Button mDeny;
    private Button mApprove;
    /**
     * The manager and tag used by the show methods. Only the FragmentManager factories,
     * setFragmentManager and setTag assign them.
     */
    private FragmentManager fragmentManager;
    private String tag;
    /**
     * Called by onApprove. When it is null, the approve button does nothing and the dialog stays
     * open.
     */
    private DialogInterface.OnClickListener positiveButtonAction;

    public DialogFragment() {
        super();
        // No window title is requested, because the inflated layout has its own title view.
        setStyle(android.support.v4.app.DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_DialogTheme);
    }

    public static DialogFragment newInstance(final Context context, final int titleKey,
                                             final int messageKey) {
        // Only the title and message are resolved, so setValuesFromBundle hides both buttons.
        return newInstance(context, context.getString(titleKey), context.getString(messageKey));
    }

    public static DialogFragment newInstance(final Context context, final int titleKey,
                                             final int messageKey, final int denyKey,
                                             final int approveKey) {
        // An id of 0 means "not given" and becomes null, so setArguments leaves that key out. For
        // example, (title, msg, 0, R.string.ok) stores no deny entry and the deny button is
        // hidden.
        return newInstance(context, titleKey == 0 ? null : context.getString(titleKey),
                messageKey == 0 ? null : context.getString(messageKey),
                denyKey == 0 ? null : context.getString(denyKey),
                approveKey == 0 ? null : context.getString(approveKey));
    }

    public static DialogFragment newInstance(final Context context, final String titleKey,
                                             final String messageKey) {
        return newInstance(context, titleKey, messageKey, null, null);
    }

    /**
     * Each non-null string is passed through MessageServiceHelper.getMessage inside setArguments
     * before it is stored.
     */
    public static DialogFragment newInstance(final Context context, final String titleKey,
                                             final String messageKey,
                                             final String denyKey,
                                             final String approveKey) {
        DialogFragment dialog = new DialogFragment();
        dialog.setArguments(titleKey, messageKey, denyKey, approveKey);

        return dialog;
    }


    // Dialog registered under the error dialog tag
    public static DialogFragment newInstance(FragmentManager fragmentManager) {
        return DialogFragment.newInstance(fragmentManager, TAG_ERROR_DIALOG);
    }

    public static DialogFragment newInstance(FragmentManager fragmentManager, String tag) {
        DialogFragment dialog;
        // An instance already registered under the tag is reused, so showing through it does not
        // add a second copy.
        dialog = (DialogFragment) fragmentManager.findFragmentByTag(tag);

        if (dialog == null) {
            dialog = new DialogFragment();
        }

        // The tag and manager are reassigned on every call, even for a reused instance, so later
        // show calls target this manager.
        dialog.setTag(tag);
        dialog.setFragmentManager(fragmentManager);
        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Every view looked up here is needed later by onActivityCreated, setView and
        // setCancelable, so those must run after this method.
        mView = inflater.inflate(R.layout.fragment_dialog, null);
        mTitle = (TextView) mView.findViewById(R.id.dialogTitle);
        mClose = (ImageButton) mView.findViewById(R.id.dialogClose);
        mDialogMessage = (TextView) mView.findViewById(R.id.dialogMessage);
        mDeny = (Button) mView.findViewById(R.id.dialogDeny);
        mApprove = (Button) mView.findViewById(R.id.dialogApprove);
        mBody = (FrameLayout) mView.findViewById(R.id.dialogBody);

        mClose.setOnClickListener(this);
        mDeny.setOnClickListener(this);
        mApprove.setOnClickListener(this);

        // This covers setCancelable(false) calls made before the view existed, when mClose was
        // still null.
        if (!isCancelable()) {
            mClose.setVisibility(View.GONE);
        }
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);


        // Restores what onSaveInstanceState wrote. A stored 0 becomes null again, so
        // isValuesFromVars sees a missing id as absent.
        if (savedState != null) {
            mTitleKeyId = savedState.getInt(ID_TITLE_KEY, 0);
            mMessageKeyId = savedState.getInt(ID_MESSAGE_KEY, 0);
            mTitleKeyId = mTitleKeyId == 0 ? null : mTitleKeyId;
            mMessageKeyId = mMessageKeyId == 0 ? null : mMessageKeyId;
            mMessageKey = savedState.getString(MESSAGE_KEY);
            mMessage = savedState.getString(MESSAGE);
        }

        // isValuesFromVars checks only the ids. A showError(String) dialog still qualifies because
        // it sets mTitleKeyId.
        boolean valuesFromArgs = isValuesFromArgs();
        boolean valuesFromVars = isValuesFromVars();

        if (valuesFromArgs) {
            setValuesFromBundle();
        } else if (valuesFromVars) {
            setValuesFromVars();
        }
    }

    /**
     * The title text is set when present, but its visibility is never changed. The message and
     * buttons are hidden when their key is missing.
     */
    private void setValuesFromBundle() {
        final Bundle args = getArguments();
        setValueIfPassed(args, ID_TITLE_KEY, mTitle);
        boolean isMessageSetted = setValueIfPassed(args, MESSAGE_KEY, mDialogMessage);
        boolean isDenySetted = setValueIfPassed(args, DENY_KEY, mDeny);
        boolean isApproveSetted = setValueIfPassed(args, APPROVE_KEY, mApprove);
        mDialogMessage.setVisibility(isMessageSetted ? View.VISIBLE : View.GONE);
        mDeny.setVisibility(isDenySetted ? View.VISIBLE : View.GONE);
        mApprove.setVisibility(isApproveSetted ? View.VISIBLE : View.GONE);

    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A touch outside the dialog window also dismisses the dialog.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    private void setValuesFromVars() {
        boolean isTitleVisible = mTitleKeyId != null;
        boolean isMessageVisible = mMessageKeyId != null || mMessageKey != null || mMessage
                != null;
        Log.d(TAG, "Dialog: " + mTitleKeyId + " " + mMessageKeyId);
        // If no title or message source is set, the views keep their layout defaults and the
        // buttons are not hidden.
        if (isTitleVisible || isMessageVisible) {
            if (isTitleVisible) {
                mTitle.setTextRes(mTitleKeyId);
                Log.d(TAG, "Dialog titleRes: " + getActivity().getString(mTitleKeyId));
            }
            if (isMessageVisible) {
                // Source priority example: with mMessageKeyId = null, mMessageKey = null and
                // mMessage = "Timeout", the literal text is shown.
                if (mMessageKeyId != null) {
                    mDialogMessage.setTextRes(mMessageKeyId);
                    Log.d(TAG, "Dialog message: " + getActivity().getString(mMessageKeyId));
                } else if (mMessageKey != null) {
                    mDialogMessage.setTextRes(mMessageKey);
                    Log.d(TAG, "Dialog message: " + mMessageKey);
                } else if (mMessage != null) {
                    mDialogMessage.setText(mMessage);
                    Log.d(TAG, "Dialog message: " + mMessage);
                }
            }
            // This path always hides both buttons, so the dialog closes through the close button
            // or by cancelling.
            mDeny.setVisibility(View.GONE);
            mApprove.setVisibility(View.GONE);
        }
    }

    private boolean isValuesFromArgs() {
        // An empty bundle counts as no arguments. A setArguments call with all four values null
        // therefore falls back to the fields.
        return getArguments() != null && getArguments().size() != 0;

    }

    private boolean isValuesFromVars() {
        return mTitleKeyId != null || mMessageKeyId != null;

    }

    /**
     * Requires onCreateView to have run, since mBody is assigned there. Any earlier body content
     * is replaced, and the new view fills the area.
     */
    public void setView(View v) {
        mBody.removeAllViews();
        mBody.addView(v, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));


    }

    /**
     * Returns whether a value was found, and setValuesFromBundle uses that to choose visibility.
     */
    private boolean setValueIfPassed(Bundle args, final String key, android
            .widget.TextView textView) {
        final String value = args.getString(key);
        if (value != null) {
            textView.setText(value);
            return true;
        }
        return false;
    }

    public TextView getTitleView() {
        return mTitle;
    }

    public TextView getMessageView() {
        return mDialogMessage;
    }

    public Button getDenyButton() {
        return mDeny;
    }

    public Button getApproveButton() {
        return mApprove;
    }

    @Override
    public void onClick(final View v) {

        // Clicks are dispatched by view id. Ids other than the three dialog buttons are ignored.
        switch (v.getId()) {
            case R.id.dialogClose:
                clickClose();
                break;
            case R.id.dialogDeny:
                onDeny();
                break;
            case R.id.dialogApprove:
                onApprove();
                break;
            default:
                break;
        }
    }

    private void clickClose() {
        this.dismiss();
    }

    /**
     * Protected so subclasses can override it. The default simply dismisses the dialog.
     */
    protected void onDeny() {

        clickClose();
    }

    protected void onApprove() {

        // The listener gets the Dialog and BUTTON_POSITIVE. Nothing here dismisses the dialog, so
        // the listener must do that if needed.
        if (positiveButtonAction != null) positiveButtonAction.onClick(getDialog(), Dialog.BUTTON_POSITIVE);
    }


    /**
     * Builds a fresh bundle, replacing any earlier arguments. Each value is the text looked up
     * with MessageServiceHelper.getMessage. The title goes under ID_TITLE_KEY as a string, while
     * saved state uses the same key for an int id.
     */
    public void setArguments(String titleKey, String messageKey, String denyKey,
                             String approveKey) {
        Bundle args = new Bundle();
        String value = null;
        if (titleKey != null) {
            value = MessageServiceHelper.getMessage(titleKey);
            args.putString(ID_TITLE_KEY, value);
        }

        if (messageKey != null) {
            value = MessageServiceHelper.getMessage(messageKey);
            args.putString(MESSAGE_KEY, value);
        }

        if (denyKey != null) {
            value = MessageServiceHelper.getMessage(denyKey);
            args.putString(DENY_KEY, value);
        }

        if (approveKey != null) {
            value = MessageServiceHelper.getMessage(approveKey);
            args.putString(APPROVE_KEY, value);
        }
        this.setArguments(args);

    }

    /**
     * A null resource is passed on as null, so that entry is omitted.
     */
    public void setArguments(Context context, Integer titleRes, Integer messageRes, Integer denyRes,
                             Integer approveRes) {

        setArguments(titleRes == null ? null : context.getString(titleRes),
                messageRes == null ? null : context.getString(messageRes),
                denyRes == null ? null : context.getString(denyRes),
                approveRes == null ? null : context.getString(approveRes));
    }

    /**
     * Uses the global error title with the given message id.
     */
    public void showError(int messageKeyId) {
        show(R.string.globalerrortitle_label, messageKeyId);
    }

    // Show title and message
    public void show(Integer titleKeyId, Integer messageKeyId) {
        // While already added, a call is ignored, so the fields of a visible dialog are not
        // overwritten. executePendingTransactions commits the show at once, so isAdded is already
        // true for any later call.
        if (!isAdded()) {
            mTitleKeyId = titleKeyId;
            mMessageKeyId = messageKeyId;
            super.show(fragmentManager, tag);
            fragmentManager.executePendingTransactions();
        }
    }

    // Show error title and message
    public void showError(String message) {
        // The other message fields are cleared, because setValuesFromVars would otherwise prefer
        // an id or key over this text.
        if (!isAdded()) {
            mTitleKeyId = R.string.globalerrortitle_label;
            mMessage = message;
            mMessageKey = null;
            mMessageKeyId = null;
            super.show(fragmentManager, tag);
            fragmentManager.executePendingTransactions();
        }
    }


    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clearing the fields lets a reused instance, found again by tag, start blank for its next
        // show.
        mTitleKeyId = null;
        mMessageKey = null;
        mMessage = null;
        mMessageKeyId = null;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A Bundle int cannot hold null, so 0 marks a missing id.
        outState.putInt(ID_TITLE_KEY, mTitleKeyId == null ? 0 : mTitleKeyId);
        outState.putInt(ID_MESSAGE_KEY, mMessageKeyId == null ? 0 : mMessageKeyId);
        outState.putString(MESSAGE_KEY, mMessageKey);
        outState.putString(MESSAGE, mMessage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        // Before onCreateView, mClose is null and onCreateView checks isCancelable itself. Passing
        // true later does not make a hidden close button visible again.
        if (mClose != null && !cancelable) {
            mClose.setVisibility(View.GONE);
        }
        super.setCancelable(cancelable);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }


    /**
     * Uses the manager stored by setFragmentManager, since a dialog not yet shown is attached to
     * none.
     */
    public void show(String tag) {
        // The given tag is used instead of the stored one. Unlike the other show methods, this one
        // neither sets fields nor checks isAdded.
        super.show(fragmentManager, tag);
    }

    public void setPositiveButtonAction(DialogInterface.OnClickListener positiveButtonAction) {
        // Replaces any earlier listener. Pass null to make approve do nothing.
        this.positiveButtonAction = positiveButtonAction;
    }

    public DialogInterface.OnClickListener getPositiveButtonAction() {
        return positiveButtonAction;
    }
}
