/*
 * Vertical form view that shows a user profile loaded from the user service, lets the user edit
 * it, checks any password change and sends the result back, along with the chosen app language in
 * settings mode. setFormType picks the registration or settings layout by hiding views.
 * setFragmentManager must run before any dialog is shown, and setProgressBar must run before any
 * save or load, because those calls create or use the objects they set. Save and skip both write
 * into one shared SaveUserData and then go through saveChanges, whose callback either restarts the
 * main activity for a new language or tells the listener and reloads. The birth date is chosen in
 * a static dialog that writes into a static field reference.
 */
package lv.tele2.manazz.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import lv.tele2.manazz.Constants;
import lv.tele2.manazz.MainActivity;
import lv.tele2.manazz.ManaZZApplication;
import lv.tele2.manazz.R;
import lv.tele2.manazz.adapter.SpinnerAdapter;
import lv.tele2.manazz.dto.GetUserProfileData;
import lv.tele2.manazz.dto.SaveUserData;
import lv.tele2.manazz.dto.SaveUserLanguage;
import lv.tele2.manazz.dto.UserDataHolder;
import lv.tele2.manazz.fragment.DialogFragment;
import lv.tele2.manazz.fragment.RegisterFragment;
import lv.tele2.manazz.servicehelper.BalanceServiceHelper;
import lv.tele2.manazz.servicehelper.PricePlanServiceHelper;
import lv.tele2.manazz.servicehelper.ServiceCallback;
import lv.tele2.manazz.servicehelper.ServiceServiceHelper;
import lv.tele2.manazz.servicehelper.UserServiceHelper;
import lv.tele2.manazz.serviceimpl.ServiceError;
import lv.tele2.manazz.serviceimpl.ServiceLocator;
import lv.tele2.manazz.util.GAUtils;
import lv.tele2.manazz.util.Preferences;
import lv.tele2.manazz.util.UserDataValidator;
import lv.tele2.manazz.util.ViewUtils;
import lv.tele2.manazz.widget.WidgetUpdateService;

/**
 * Acts as the click listener for the birth date field and the skip and save buttons; onClick tells
 * them apart by view id.
 */
public class ProfileForm extends LinearLayout implements View.OnClickListener {
    private static final String TAG = ProfileForm.class.getSimpleName();
    private static final String TAG_BIRTH_DATE_DIALOG = "lv.tele2.manazz.TAG_BIRTH_DATE_DIALOG";
    private static final String TAG_REFRESH_DIALOG = "lv.tele2.manazz.TAG_REFRESH_DIALOG";
    /**
     * Non-cancelable dialog shown when loading the profile fails; its button dismisses it and pops
     * the back stack.
     */
    private DialogFragment refreshDialog;

    private Context mContext;

    /**
     * Values for setFormType; any other value leaves every view visible.
     */
    public static final int FORM_FOR_REGISTRATION = 0;
    /**
     * One object reused by every save and skip: each path writes its fields here before
     * saveChanges sends it, and the listener receives it after a successful save.
     */
    private SaveUserData profileDataForSend = new SaveUserData();

    public static final int FORM_FOR_SETTINGS = 1;

    private OnFormActionsListener onFormActionsListener;
    private DialogFragment errorDialog;
    private FragmentManager fragmentManager;
    /**
     * Stays 0, the registration value, until setFormType is called; saveChanges only adds a
     * language in settings mode.
     */
    private int formType;

    /**
     * Set through setProgressBar; show and hide use it without a null check, so it must be set
     * before saving or loading.
     */
    private View progressBar;
    public  TextView labelUserInfo;
    public  EditText fieldUserName;
    public  EditText fieldUserSurname;
    public  EditText fieldEmail;

    public TextView labelSettings;
    public EditText fieldOldPassword;
    public EditText fieldNewPassword;
    public TextView labelPasswordDescription;
    public EditText fieldRepeatPassword;
    public CheckBox checkReceiveNewsletter;
    public CheckBox checkReceiveNotifications;
    public  CheckBox checkLoginAutomatically;

    public TextView labelAutoLoginDescription;
    public TextView labelAppLanguage;
    public Spinner chooseLanguage;
    public Button clickSkip;
    public Button clickSave;

    public View dividerUserSettings;
    public View dividerSettingsChecks;
    public View dividerChecksLanguage;
    public View dividerLanguageButtons;

    private List<String> languages;

    private DialogFragment mBirthDateChooser;

    /**
     * Parses the birth date text on save; setBirthDate formats with its own instance of the same
     * pattern, so text it writes parses back.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT);

    /**
     * Static so the static BirthDateChooser can reach it; the constructor and getBirthDateField
     * reassign it, so it points at the form that ran last.
     */
    public static EditText fieldBirthDate;
    /**
     * This flag and the one below come only from their setters and are read only by skipSaving,
     * which sends them instead of the checkbox state.
     */
    private boolean loginAutomatically;
    private boolean receiveNewsletter;
    private Preferences prefs;

    /**
     * Last profile given to setDataToForm; its hasPassword flag decides whether the old password
     * is required when checking a change.
     */
    private GetUserProfileData profileData;

    /**
     * Outside field that supplies the old password when the form's own old password field is empty
     * but a new password was typed.
     */
    private EditText tempPasswordField;

    /**
     * Builds nothing: the views stay null, so only the AttributeSet constructor used by layout
     * inflation gives a working form.
     */
    public ProfileForm(Context context) {
        super(context);
    }

    public ProfileForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this layout makes the inflated views children of the form, so the
        // findViewById calls below find them.
        inflater.inflate(R.layout.view_profile, this, true);

        labelUserInfo = (TextView)findViewById(R.id.profileUserInfoLabel);
        fieldUserName = (EditText)findViewById(R.id.profileName);
        fieldUserSurname =  (EditText)findViewById(R.id.profileSurname);
        fieldEmail =  (EditText)findViewById(R.id.profileEmail);
        fieldBirthDate =  (EditText)findViewById(R.id.profileBirthDate);

        labelSettings = (TextView)findViewById(R.id.profileSettingsLabel);
        fieldOldPassword = (EditText)findViewById(R.id.profileOldPassword);
        fieldNewPassword = (EditText)findViewById(R.id.profileNewPassword);
        labelPasswordDescription = (TextView)findViewById(R.id.profilePasswordDescription);
        fieldRepeatPassword = (EditText)findViewById(R.id.profileRepeatPassword);
        checkReceiveNewsletter = (CheckBox)findViewById(R.id.profileReceiveNewsLetter);
        checkReceiveNotifications = (CheckBox)findViewById(R.id.profileReceiveNotifications);

        checkLoginAutomatically = (CheckBox)findViewById(R.id.profileAutoLoggin);
        labelAutoLoginDescription = (TextView)findViewById(R.id.profileAutoLoginDescription);
        labelAppLanguage = (TextView)findViewById(R.id.profileLanguageLabel);
        chooseLanguage = (Spinner)findViewById(R.id.profileLanguageSpinner);
        clickSkip = (Button)findViewById(R.id.profileSkip);
        clickSave = (Button)findViewById(R.id.profileSave);

        dividerUserSettings = findViewById(R.id.profileDividerUserSettings);
        dividerSettingsChecks =  findViewById(R.id.profileDividerSettingsChecks);
        dividerChecksLanguage =  findViewById(R.id.profileDividerChecksLanguage);
        dividerLanguageButtons =  findViewById(R.id.profileDividerLanguageButtons);

        // Clicks on the birth date field go to onClick, which opens the date chooser.
        fieldBirthDate.setClickable(true);
        fieldBirthDate.setOnClickListener(this);

        clickSkip.setOnClickListener(this);
        clickSave.setOnClickListener(this);


        // Only sends an analytics event; it also fires when code such as setDataToForm or
        // setReceiveNewsletter changes the state.
        checkReceiveNewsletter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GAUtils.sendUIEvent(GAUtils.Action.check_change, isChecked ? GAUtils.Label.receive_newsletter : GAUtils.Label.reject_newsletter);
            }
        });

        checkLoginAutomatically.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GAUtils.sendUIEvent(GAUtils.Action.check_change, isChecked ? GAUtils.Label.enable_autologin : GAUtils.Label.disable_autologin);
            }
        });

        // Created once per form; onClick checks isAdded before showing it.
        mBirthDateChooser = new BirthDateChooser();
        prefs = ManaZZApplication.getPreferences();
        String versionName = "1.1.0";
        TextView versionPreview = (TextView)findViewById(R.id.version);
        versionPreview.setText(versionName);

        // Fills the fields from a fresh profile object so the form starts from known values and
        // profileData is never null after construction.
        setDataToForm(new GetUserProfileData());
    }

    /**
     * showAll runs first, so switching types brings back views hidden by the previous type before
     * the new type hides its own.
     */
    public void setFormType(int formType) {
        this.formType = formType;
        showAll(this);
        switch (formType) {
            case FORM_FOR_REGISTRATION:
                adaptFormForRegistration();
                break;
            case FORM_FOR_SETTINGS:
                adaptFormForSettings();
                break;
        }
    }

    /**
     * Keeps the skip button but hides the old password, its description, the settings label, the
     * notification checkbox, the language picker and two dividers.
     */
    private void adaptFormForRegistration() {
        labelUserInfo.setTextRes(R.string.registrationprofileinfo_label);
        fieldRepeatPassword.setHintRes(R.string.confirmpassword_fieldname);
        dividerUserSettings.setVisibility(GONE);
        labelSettings.setVisibility(GONE);
        fieldOldPassword.setVisibility(GONE);
        labelPasswordDescription.setVisibility(GONE);
        checkReceiveNotifications.setVisibility(GONE);
        dividerChecksLanguage.setVisibility(GONE);
        labelAppLanguage.setVisibility(GONE);
        chooseLanguage.setVisibility(GONE);
    }

    /**
     * Hides the skip button and the notification checkbox, and fills the language spinner.
     */
    private void adaptFormForSettings() {
        labelUserInfo.setTextRes(R.string.settingsprofilemyinfo_label);
        fieldRepeatPassword.setHintRes(R.string.repeatpassword_fieldname);
        checkReceiveNotifications.setVisibility(GONE);
        clickSkip.setVisibility(GONE);
        // Sets languages; saveChanges reads the spinner selection only when that list is non-null
        // and falls back to the stored preference otherwise.
        prepareLanguages();
    }

    /**
     * Depth-first: nested groups are made visible along with their children; the group passed in
     * keeps its own visibility.
     */
    private void showAll(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            if (v instanceof  ViewGroup)
                showAll((ViewGroup)v);
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static with a public constructor, so the fragment manager can make it anew after the process
     * was killed; it writes into the form inflated last, the one on screen.
     */
    public static class BirthDateChooser extends DialogFragment {
        /**
         * Created in onActivityCreated, so it is null before then; onApprove checks for that.
         */
        DatePicker datePicker;

        public BirthDateChooser() {
            // Title and submit button only, no message or negative button; retaining the instance
            // keeps the dialog across configuration changes.
            setArguments(ManaZZApplication.getContext(), R.string.birthdate_fieldname, null, null, R.string.birthdatedialogsubmit_button);
            setRetainInstance(true);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            getTitleView().setTextRes(R.string.birthdate_fieldname);
            datePicker = new DatePicker(getActivity());

            // An empty field or no form at all leads to a fixed default date in the picker.
            if(ProfileForm.fieldBirthDate!=null) {
                updateDate(ProfileForm.fieldBirthDate.getText().toString());
            } else {
                updateDate("");
            }
            setView(datePicker);
        }

        /**
         * A non-empty argument makes the picker select the static field's current text, which is
         * read again here.
         */
        private void updateDate(String date) {
            if(!date.isEmpty()) {
                datePicker.selectDate(ProfileForm.fieldBirthDate.getText().toString());
            }else{
                datePicker.selectDate("01.01.2004");
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Stores the selection under key s before the superclass writes its own state.
            outState.putString("s", datePicker.getSelectedDate());
            super.onSaveInstanceState(outState);
        }

        @Override
        protected void onApprove() {
            Log.e("ProfileForm", "ProfileForm.fieldBirthDate: " + ProfileForm.fieldBirthDate);
            Log.e("ProfileForm", "datePicker: " + datePicker);
            // Writes only when both a form field and a built picker exist; in either case the
            // dialog is dismissed.
            if (ProfileForm.fieldBirthDate != null && datePicker != null) {
                ProfileForm.fieldBirthDate.setText(datePicker.getSelectedDate());
            }
            dismiss();
        }

        @Override
        public void onDestroyView() {
            // For a retained dialog, clearing the dismiss message keeps the destruction of its
            // view on a configuration change from dismissing it, so it shows again afterwards.
            if (getDialog() != null && getRetainInstance()) {
                getDialog().setDismissMessage(null);
            }
            super.onDestroyView();
        }
    }

    @Override
    public void onClick(View v) {
        // Hiding the keyboard and moving focus to the save button ends any text editing before the
        // action runs.
        ViewUtils.hideKeyboard(this);
        clickSave.requestFocus();

        switch (v.getId()) {
            case R.id.profileBirthDate:
                // Guards against a second show from a quick double tap, since adding a fragment
                // that is already added throws.
                if(!mBirthDateChooser.isAdded()) {
                    mBirthDateChooser.show(getFragmentManager(), TAG_BIRTH_DATE_DIALOG);
                }
                break;
            case R.id.profileSkip:
                GAUtils.sendUIEvent(GAUtils.Action.button_press, GAUtils.Label.skip_profile_info);
                skipSaving();
                break;
            case R.id.profileSave:
                GAUtils.sendUIEvent(GAUtils.Action.button_press, GAUtils.Label.save_profile_info);
                saveUserData();
                break;
        }
    }

    public void setProgressBar(View progressBar) {
        this.progressBar = progressBar;
        progressBar.setVisibility(GONE);
    }

    private void showProgressBar() {
        progressBar.setVisibility(VISIBLE);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(GONE);
    }

    /**
     * Copies the text fields into the shared object; nothing is sent unless the password check
     * passes.
     */
    private void saveUserData() {
        profileDataForSend.setName(fieldUserName.getText().toString());
        profileDataForSend.setLastName(fieldUserSurname.getText().toString());
        profileDataForSend.setEmail(fieldEmail.getText().toString());

        // A date that fails to parse is only logged: the birthday is left as it was and the save
        // goes on.
        if(!isFieldEmpty(getBirthDateField())) {
            try {
                profileDataForSend.setBirthday(dateFormat.parse(fieldBirthDate.getText().toString()));
            } catch (ParseException e) {
                Log.e(TAG, "Cant parse birthdate", e);
            }
        }

        // When validation fails, an error is already shown and nothing is sent.
        if (isNewPasswordValid()) {
            String oldPassword = fieldOldPassword.getText().toString();
            // With the old password field empty but a new password typed, the old password comes
            // from the outside field, or is sent empty if none was set.
            if(oldPassword.isEmpty() && !fieldNewPassword.getText().toString().isEmpty()) {
                if(tempPasswordField!=null) {
                    oldPassword = tempPasswordField.getText().toString();
                }else{
                    oldPassword = "";
                }
            }
            profileDataForSend.setOldPassword(oldPassword);
            profileDataForSend.setNewPassword(fieldNewPassword.getText().toString());
            profileDataForSend.setIsNewsletterSubscribed(checkReceiveNewsletter.isChecked());
            profileDataForSend.setIsAutoLoginSubscribed(checkLoginAutomatically.isChecked());
            // The local auto-login setting is stored before the server answers, so it stays even
            // if the save fails.
            ManaZZApplication.getAccountManager().setIsAutoLoginRequired(checkLoginAutomatically.isChecked());

            // Push registration happens only in settings mode with auto-login checked.
            if(checkLoginAutomatically.isChecked() && formType == FORM_FOR_SETTINGS) {
                MainActivity.getInstance().registerGCM();
            }

            saveChanges(false);
        }
    }


    /**
     * Decides whether password fields take part at all. If the account has a password, any of the
     * three fields being filled counts; if it has none, only the new or repeat field counts.
     * Example: no password on the account and only the old field filled gives false, so the
     * password change is ignored.
     */
    private boolean isPasswordsNeededToLook() {
        boolean result = false;
        boolean isOldPassFilled = !isFieldEmpty(fieldOldPassword);
        boolean isNewPassFilled = !isFieldEmpty(fieldNewPassword);
        boolean isRepPassFilled = !isFieldEmpty(fieldRepeatPassword);

        boolean isOldPassNeeded = profileData!=null && profileData.isHasPassword();

        if(isOldPassNeeded) {
            if(isOldPassFilled || isNewPassFilled || isRepPassFilled) {
                result = true;
            }

        }else{
            if(isNewPassFilled || isRepPassFilled) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Shows its own message through errorDialog, so setFragmentManager must have run. Example:
     * with an existing password and only the new and repeat fields filled, the change-password
     * message is shown and false is returned.
     */
    private boolean isAllPasswordFieldFilled() {
        boolean isOldPassFilled = !isFieldEmpty(fieldOldPassword);
        boolean isNewPassFilled = !isFieldEmpty(fieldNewPassword);
        boolean isRepPassFilled = !isFieldEmpty(fieldRepeatPassword);

        boolean isOldPassNeeded = profileData!=null && profileData.isHasPassword();

        if(isOldPassNeeded) {
            if(!isOldPassFilled || !isNewPassFilled || !isRepPassFilled) {
                errorDialog.showError(R.string.allfieldsrequiredforchengepasswor_errmsg);
                return false;
            }
        }else{
            if(!isNewPassFilled || !isRepPassFilled) {
                errorDialog.showError(R.string.allfieldsrequiredforcreatepasswor_errmsg);
                return false;
            }
        }
        return true;
    }

    /**
     * Checks in order: all needed fields filled, new password strong enough for UserDataValidator,
     * repeat equals new. Only the first failure is reported. Example: a strong new password with a
     * differing repeat shows the mismatch message.
     */
    private boolean isNewPasswordValid() {
        boolean result = true;
        if (isPasswordsNeededToLook()) {
            if (!isAllPasswordFieldFilled()) {
                result = false;
            } else if (!UserDataValidator.isPasswordValid(fieldNewPassword.getText().toString())) {
                errorDialog.showError(R.string.passwordnotsecure_errormsg);
                result = false;
            } else if (!fieldNewPassword.getText().toString().equals(fieldRepeatPassword.getText().toString())) {
                errorDialog.showError(R.string.newpasswordsdontmatch_errormsg);
                result = false;
            }
        }
        return result;
    }

    /**
     * isSkipping tells the callback to finish the registration dialog's skip after the response,
     * whether the save worked or failed.
     */
    private void saveChanges(final boolean isSkipping) {
        showProgressBar();
        UserDataHolder userData = new UserDataHolder();
        userData.setSaveUserData(profileDataForSend);

        if(formType == FORM_FOR_SETTINGS) {
            // The spinner position indexes the same list the spinner adapter was built from.
            String currentLanguage = languages !=null? languages.get(chooseLanguage.getSelectedItemPosition()) : prefs.getCurrentLanguage();
            SaveUserLanguage lang = new SaveUserLanguage();
            // Enum valueOf throws IllegalArgumentException if the code is not the name of a
            // Language constant.
            lang.setLanguage(SaveUserLanguage.Language.valueOf(currentLanguage));
            userData.setSaveUserLanguage(lang);
        }



        UserServiceHelper.saveUserProfile(userData, new ServiceCallback<Void>() {
            @Override
            public void onResponseReceived(Void aVoid, ServiceError serviceError) {
                // Progress is hidden and widgets are refreshed for every response, failed or not.
                hideProgressBar();
                WidgetUpdateService.updateWidgets(getContext());
                if (serviceError != null) {
                    // Uses the server's message when present, otherwise the message key.
                    errorDialog.showError(serviceError.getErrorMessage()==null? serviceError.getMessageKey() : serviceError.getErrorMessage());
                    performSkipOnFragment(isSkipping);
                } else {
                    MainActivity.getInstance().showSuccessMessage(R.string.register_after_saveuserdata_okmsg);


                    // Read again after the response, so the current spinner position is used.
                    final String currentLanguage = languages !=null? languages.get(chooseLanguage.getSelectedItemPosition()) : prefs.getCurrentLanguage();

                    // Compared with the stored preference before it is overwritten below, so the
                    // restart happens only when the language really changed.
                    if(formType == FORM_FOR_SETTINGS && !prefs.getCurrentLanguage().equals(currentLanguage)) {
                        // Restart the main activity so the new language is applied
                        Intent intent = new Intent(mContext, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction("lv.tele2.manazz.ACTION_SHOW_SETTINGS");
                        prefs.setCurrentLanguage(currentLanguage);

                        ManaZZApplication.getAccountManager().setIsAutoLoginRequired(checkLoginAutomatically.isChecked());
                        // Marks cached summary, price plan and service data as expired so they are
                        // fetched again after the restart.
                        BalanceServiceHelper.expireSummaryInfo();
                        PricePlanServiceHelper.expirePricePlanList();
                        ServiceServiceHelper.expireServicesInfo();

                        mContext.startActivity(intent);
                        performSkipOnFragment(isSkipping);
                    }else{
                        // Without a language change: notify the listener, finish a pending skip,
                        // then blank the form and reload it from the server, which also clears the
                        // password fields.
                        if (onFormActionsListener != null) {
                            onFormActionsListener.onUserProfileDataSaved(profileDataForSend);
                        }
                        performSkipOnFragment(isSkipping);
                        setDataToForm(new GetUserProfileData());
                        loadData();
                    }
                }
            }
        });
    }

    /**
     * Only acts for a skip; looks up the registration dialog by its tag and does nothing if it is
     * not present.
     */
    private void performSkipOnFragment(boolean isSkipping) {
        if(isSkipping) {
            RegisterFragment fragment = ((RegisterFragment)fragmentManager.findFragmentByTag("lv.tele2.manazz.TAG_REGISTRATION_DIALOG"));
            if(fragment!=null) {
                fragment.onFormSkip();
            }
        }
    }

    /**
     * Requires a listener and calls its onFormSkip before sending. It blanks the text fields and
     * passwords, clears the birthday, and takes both flags from the setters, not from the
     * checkboxes.
     */
    private void skipSaving() {
        if (onFormActionsListener == null) {
            throw new IllegalStateException("OnFormActionsListener can't be null if skip button are using");
        }
        onFormActionsListener.onFormSkip();

        profileDataForSend.setName("");
        profileDataForSend.setLastName("");
        profileDataForSend.setEmail("");
        profileDataForSend.setOldPassword("");
        profileDataForSend.setNewPassword("");
        profileDataForSend.setBirthday(null);
        profileDataForSend.setIsAutoLoginSubscribed(loginAutomatically);
        profileDataForSend.setIsNewsletterSubscribed(receiveNewsletter);
        ManaZZApplication.getAccountManager().setIsAutoLoginRequired(loginAutomatically);

        saveChanges(true);
        // Runs right after the request is started, without waiting for its response.
        MainActivity.getInstance().showProgressBars();
    }

    /**
     * A null field counts as empty.
     */
    private boolean isFieldEmpty(EditText field) {
        return field!=null?field.getText().toString().isEmpty():true;
    }

    public void setOnFormActionsListener(OnFormActionsListener onFormActionsListener) {
        this.onFormActionsListener = onFormActionsListener;
    }

    /**
     * Creates the error dialog and the refresh dialog, so it must run before any save, load or
     * password error.
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        errorDialog = DialogFragment.newInstance(fragmentManager, "ProfileFormErrorDialog");
        createRefreshDialog();
    }
    private void createRefreshDialog() {
        // A dialog already registered under the tag, for example one restored by the fragment
        // manager, is reused so no second one is made.
        refreshDialog = (DialogFragment) getFragmentManager().findFragmentByTag(TAG_REFRESH_DIALOG);
        if(refreshDialog==null) {
            refreshDialog = DialogFragment.newInstance(mContext, R.string.refreshsettingsdatadialog_title, R.string.refreshsettingsdatadialog_message, 0, R.string.refreshsettingsdatadialog_okbutton);
            refreshDialog.setPositiveButtonAction(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    refreshDialog.dismiss();
                    // Popping the back stack leaves the screen whose data could not be loaded.
                    getFragmentManager().popBackStack();
                }
            });
            refreshDialog.setCancelable(false);
        }
    }

    /**
     * Throws instead of returning null, so a form used without setFragmentManager fails here.
     */
    public FragmentManager getFragmentManager() {
        if (fragmentManager == null) {
            throw new IllegalStateException("FragmentManager is null; jou must set FragmentManager to view");
        }
        return fragmentManager;
    }

    /**
     * True when either the email or the new password field holds text.
     */
    public boolean isEmailOrPasswordSubmitted() {
        return !isFieldEmpty(fieldEmail) || !isFieldEmpty(fieldNewPassword);
    }



    /**
     * Calls the listener without a null check, so setOnFormActionsListener must run first. The
     * listener gets every response; on error the refresh dialog is shown once, on success it is
     * dismissed and the form filled.
     */
    public void loadData() {
        showProgressBar();
        UserServiceHelper.getUserProfileData(new ServiceCallback<GetUserProfileData>() {
            @Override
            public void onResponseReceived(GetUserProfileData profile, ServiceError error) {
                hideProgressBar();
                onFormActionsListener.onDataGet(profile, error);
                if (error!=null) {
                    if(!refreshDialog.isAdded()) {
                        refreshDialog.show(getFragmentManager(), TAG_REFRESH_DIALOG);
                    }
                }else{
                    if(refreshDialog.isAdded()) {
                        refreshDialog.dismiss();
                    }
                    setDataToForm(profile);
                }
            }
        });
    }


    /**
     * Remembers the profile for the password checks, turns null strings and booleans into empty
     * text and false, and always clears the three password fields.
     */
    private void setDataToForm(GetUserProfileData profile) {
        profileData = profile;
        fieldUserName.setText(normalizeStringValue(profile.getName()));
        fieldUserSurname.setText(normalizeStringValue(profile.getLastName()));
        fieldEmail.setText(normalizeStringValue(profile.getEmail()));
        setBirthDate(profile.getBirthday());
        checkReceiveNewsletter.setChecked(normalizeBooleanValue(profile.getIsNewsletterSubscribed()));
        checkLoginAutomatically.setChecked(normalizeBooleanValue(profile.getIsAutoLoginSubscribed()));
        // The old password field's visibility follows the profile's hasPassword flag.
        fieldOldPassword.setVisibility(profile.isHasPassword()? VISIBLE : GONE);
        fieldUserName.clearFocus();
        fieldUserSurname.clearFocus();
        fieldEmail.clearFocus();
        fieldNewPassword.setText("");
        fieldOldPassword.setText("");
        fieldRepeatPassword.setText("");
        fieldNewPassword.clearFocus();
        fieldOldPassword.clearFocus();
        fieldRepeatPassword.clearFocus();
        Log.e(TAG, ""+ languages);
    }

    public void prepareLanguages() {
        languages = ServiceLocator.getMessageService().getLanguages();
        if("prd".equals("prd")) {
            languages.remove("en");
        }

        chooseLanguage.setAdapter(new SpinnerAdapter(mContext, languages));
        chooseLanguage.setSelection(getCurrentLanguageId());
        chooseLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private boolean isDialogRequired = false;
            private boolean wasDialogVisible = false;
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                GAUtils.sendUIEvent(GAUtils.Action.select_change, GAUtils.Label.app_language_selected_, languages.get(position));
                Log.d(TAG, "selected " + position + " " + languages.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Linear search of the loaded list for the stored language code. Example: stored code at index
     * 1 returns 1; a code that is not in the list throws IllegalStateException.
     */
    private int getCurrentLanguageId() {
        String lang = prefs.getCurrentLanguage();
        for(int i=0;i<languages.size(); i++) {
            if(languages.get(i).equals(lang)) {
                return i;
            }
        }
        throw new IllegalStateException("Current language does not exists");
    }

    /**
     * Null becomes empty text so setText never gets null.
     */
    private String normalizeStringValue(String value) {
        return value==null?"":value;
    }

    /**
     * Null becomes false, so a missing flag leaves the checkbox unchecked.
     */
    private boolean normalizeBooleanValue(Boolean value) {
        return value==null?false:value;
    }

    /**
     * Null clears the field; otherwise the date is formatted with the same pattern the save path
     * parses.
     */
    private void setBirthDate(Date birthDate) {
        if(birthDate!=null) {
            SimpleDateFormat birthDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT);
            getBirthDateField().setText(birthDateFormat.format(birthDate));

        }else{
            getBirthDateField().setText("");
        }
    }

    /**
     * Stores the flag for a later skip and checks the box to match.
     */
    public void setReceiveNewsletter(boolean receiveNewsletter) {
        this.receiveNewsletter = receiveNewsletter;
        checkReceiveNewsletter.setChecked(receiveNewsletter);
    }

    public void setLoginAutomatically(boolean loginAutomatically) {
        this.loginAutomatically = loginAutomatically;
        checkLoginAutomatically.setChecked(loginAutomatically);
    }

    /**
     * Lets saveUserData fall back to this field for the old password.
     */
    public void setTempPasswordField(EditText tempPasswordField) {
        this.tempPasswordField = tempPasswordField;
    }

    /**
     * The field is looked up again on each call, so the static reference, which the birth date
     * chooser writes into, follows the form that called last.
     */
    public EditText getBirthDateField() {
        fieldBirthDate = (EditText)findViewById(R.id.profileBirthDate);
        return fieldBirthDate;
    }

    /**
     * onFormSkip is called by skipSaving before its request; onUserProfileDataSaved after a
     * successful save without a language change; onDataGet for every profile load response, errors
     * included.
     */
    public interface OnFormActionsListener {
        void onFormSkip();
        void onUserProfileDataSaved(SaveUserData profileData);
        void onDataGet(GetUserProfileData profile, ServiceError error);
    }
}
