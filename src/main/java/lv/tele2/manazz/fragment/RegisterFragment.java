/*
 * Runs a registration dialog with two paths that end in the same account save. On start it looks
 * up the caller by IP address: a registered number is handed to login, an unregistered one gets IP
 * registration and the "your phone" screen, and anything else falls back to manual phone entry.
 * The manual path goes submit number, then startRegistration, then enter code, then
 * validateTempPassword, then authenticateUser. The automatic path goes through
 * authenticateUserByIp. Both reach validateUser, which saves the account and shows the profile
 * form. Each request records its Action, so a request cut off by a configuration change is
 * restarted from saved state.
 */
package lv.tele2.manazz.fragment;

import android.accounts.Account;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import lv.tele2.manazz.MainActivity;
import lv.tele2.manazz.ManaZZApplication;
import lv.tele2.manazz.R;
import lv.tele2.manazz.authorization.LocalAccountManager;
import lv.tele2.manazz.dto.AuthResponse;
import lv.tele2.manazz.dto.GetUserByIp;
import lv.tele2.manazz.dto.GetUserProfileData;
import lv.tele2.manazz.dto.SaveUserData;
import lv.tele2.manazz.fragment.base.BaseLoginRegistrationFragment;
import lv.tele2.manazz.gcm.GCMExecutorService;
import lv.tele2.manazz.servicehelper.MessageServiceHelper;
import lv.tele2.manazz.servicehelper.ServiceCallback;
import lv.tele2.manazz.servicehelper.UserServiceHelper;
import lv.tele2.manazz.serviceimpl.ServiceError;
import lv.tele2.manazz.util.GAUtils;
import lv.tele2.manazz.util.SignUpActions;
import lv.tele2.manazz.util.UserDataValidator;
import lv.tele2.manazz.util.ViewUtils;
import lv.tele2.manazz.view.Button;
import lv.tele2.manazz.view.CheckBox;
import lv.tele2.manazz.view.EditText;
import lv.tele2.manazz.view.ProfileForm;
import lv.tele2.manazz.view.TextView;

public class RegisterFragment extends BaseLoginRegistrationFragment implements View.OnClickListener, ProfileForm.OnFormActionsListener {

    private static final String TAG = RegisterFragment.class.getSimpleName();
    /**
     * Bundle keys for the visible screen, the pending Action ordinal and the phone number, written
     * in onSaveInstanceState and read back in stateRestored.
     */
    private static final String KEY_SCREEN = "lv.tele2.manazz.KEY_SCREEN";
    private static final String KEY_ACTION = "lv.tele2.manazz.KEY_ACTION";
    private static final String KEY_MSISDN = "lv.tele2.manazz.KEY_MSISDN";

    /**
     * Screen ids handled by setScreen. LOADING matches none of the body checks there, so it leaves
     * only the empty forms container and the progress overlay visible.
     */
    public static final int LOADING = -1;
    public static final int MR_ENTER_PHONE_NO = 0;
    public static final int MR_ENTER_REG_CODE = 1;
    public static final int PROFILE = 2;
    public static final int AR_YOURS_PHONE = 3;

    private Button mFinishRegistration;
    private View mBodySwitchToLogin;
    private View mRegisterBody;
    private EditText mPhoneNo;
    private TextView mMSISDN, mNotYou;
    private Button mManualRegister;
    private Button mGoToLogin;
    private CheckBox mAcceptsTerms;
    private TextView mLinkToTerms;
    private CheckBox mReceiveNewsLetter;
    private Button mAutoRegister;
    private CheckBox mAutoLogin;

    private View mLoading;
    private View mForms;
    private View mBodySubmitPhone;
    private EditText mRegistrationCode;
    private View mBodyYourPhoneNo;
    private View mBodyChecks;

    private ProfileForm profileForm;

    /**
     * Phone number that every request uses. It can be set through setMsisdn before the view exists
     * and is copied into the phone field in onActivityCreated.
     */
    private String msisdn = "";

    /**
     * Holds the id last passed to setScreen. It is saved on rotation and can be read by the host
     * through getCurrentScreen.
     */
    private int currentScreen;
    private LocalAccountManager accountManager;
    private SignUpActions signUpActions;
    /**
     * When false, the next fresh start skips the IP lookup and opens manual entry. It then resets
     * to true, so it affects only one start.
     */
    private boolean canAutoLogin = true;
    /**
     * The request now in flight, or NONE. showProgressBar sets it and hideProgressBar clears it.
     * Every branch of onActivityCreated leaves it non-null, which onSaveInstanceState depends on
     * when it calls ordinal().
     */
    private Action lastAction;

    public RegisterFragment() {
        // Gives the dialog the app's login dialog theme.
        setStyle(STYLE_NORMAL, R.style.AppTheme_LoginDialogTheme);
    }

    @Override
    public void onAttach(Activity activity) {

        // The host activity must implement SignUpActions, which is used later to switch to login
        // and to report a finished registration. Any other host fails here with
        // IllegalArgumentException, before super.onAttach runs.
        try {
            signUpActions = (SignUpActions)activity;
        } catch (ClassCastException castExc) {
            throw new IllegalArgumentException("Parent class should implement OnLoginListener");
        }

        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_register,container,false);

        mLoading = root.findViewById(R.id.registerLoading);
        mForms = root.findViewById(R.id.registerForms);

        mBodySubmitPhone = root.findViewById(R.id.registerSubmitPhoneBody);
        mRegistrationCode = (EditText) root.findViewById(R.id.registerRegistrationCode);

        mBodyYourPhoneNo = root.findViewById(R.id.registerYourPhoneNoBody);

        mBodyChecks = root.findViewById(R.id.registerCheckBoxesBody);

        mFinishRegistration = (Button)root.findViewById(R.id.registerFinish);

        mBodySwitchToLogin = root.findViewById(R.id.registerSwitchToLoginBody);
        mRegisterBody = root.findViewById(R.id.registerRegisterBody);

        mPhoneNo = (EditText)root.findViewById(R.id.registerPhoneNo);
        mManualRegister = (Button)root.findViewById(R.id.registerManualRegister);
        mGoToLogin = (Button) root.findViewById(R.id.registerGoToLogin);

        mAcceptsTerms = (CheckBox)root.findViewById(R.id.registerTerms);
        mLinkToTerms = (TextView)root.findViewById(R.id.registerTermsLink);
        mReceiveNewsLetter = (CheckBox) root.findViewById(R.id.registerReceiveNewsLetter);

        mAutoLogin = (CheckBox)root.findViewById(R.id.registerAutoLogin);
        mMSISDN = (TextView)root.findViewById(R.id.registerMSISDN);
        mNotYou = (TextView)root.findViewById(R.id.registerNotYou);

        mAutoRegister = (Button)root.findViewById(R.id.registerAutoRegister);

        // Each of these checkbox listeners only sends an analytics event saying which way the box
        // changed.
        mAcceptsTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GAUtils.sendUIEvent(GAUtils.Action.check_change,
                        isChecked ? GAUtils.Label.accept_terms : GAUtils.Label.deny_tems);
            }
        });
        mReceiveNewsLetter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GAUtils.sendUIEvent(GAUtils.Action.check_change,
                        isChecked ? GAUtils.Label.receive_newsletter : GAUtils.Label.reject_newsletter);
            }
        });
        mAutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GAUtils.sendUIEvent(GAUtils.Action.check_change,
                        isChecked ? GAUtils.Label.enable_autologin : GAUtils.Label.disable_autologin);
            }
        });

        // The profile form shares this fragment's loading overlay and registration-code field. It
        // reports skip and save back through the OnFormActionsListener methods below.
        profileForm = (ProfileForm) root.findViewById(R.id.registerProfile);
        profileForm.setFragmentManager(getFragmentManager());
        profileForm.setOnFormActionsListener(this);
        profileForm.setProgressBar(mLoading);
        profileForm.setTempPasswordField(mRegistrationCode);

        mFinishRegistration.setOnClickListener(this);
        mManualRegister.setOnClickListener(this);
        mGoToLogin.setOnClickListener(this);
        mAutoRegister.setOnClickListener(this);
        mNotYou.setOnClickListener(this);
        mLinkToTerms.setOnClickListener(this);

        // hides the keyboard once the terms checkbox changes, so the fields are not
        // overlapped by it; this replaces the listener set above
        mAcceptsTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (getView() != null) {
                    ViewUtils.hideKeyboard((ViewGroup) getView());
                }
                mFinishRegistration.requestFocus();
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        accountManager = ManaZZApplication.getAccountManager();

        // Seeds the profile form with the current checkbox states. The listeners below then keep
        // it in step with later changes.
        profileForm.setReceiveNewsletter(mReceiveNewsLetter.isChecked());
        profileForm.setLoginAutomatically(mAutoLogin.isChecked());

        mReceiveNewsLetter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                profileForm.setReceiveNewsletter(isChecked);
            }
        });

        mAutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                profileForm.setLoginAutomatically(isChecked);
            }
        });

        // This runs before stateRestored. So on a restore it writes the value this instance
        // already holds, and the saved number is read in afterwards.
        if (msisdn != null) {
            Log.e("MSISDNas", "Reg "+msisdn);
            mPhoneNo.setText(msisdn);
        }

        // A fresh start (no saved state) either opens manual entry, when auto login has been
        // turned off, or shows LOADING and starts the IP lookup.
        if (!stateRestored(savedInstanceState)) {
            if (!canAutoLogin) {
                setScreen(MR_ENTER_PHONE_NO);
                canAutoLogin = true;
                lastAction = Action.NONE;
            } else {
                setScreen(LOADING);
                getUserByIp();
            }
        }
    }

    /**
     * Lets the host turn off the IP lookup for the next fresh start. It must be called before
     * onActivityCreated to have any effect.
     */
    public void setCanAutoLogin(boolean canAutoLogin) {
        this.canAutoLogin = canAutoLogin;
    }

    /**
     * Restores the screen, msisdn and pending action from the saved state.
     * @param state State to retrieve data from.
     * @return True if data successfully set, false otherwise.
     */
    private boolean stateRestored(Bundle state) {

        // The steps run in a fixed order. The screen comes first. hideProgressBar then clears the
        // overlay and resets lastAction to NONE. Last, the saved action is restarted, and that
        // restart shows the overlay again. The saved ordinal is an index into Action.values(), so
        // reordering the enum would restart the wrong request.
        if (state != null) {
            setScreen(state.getInt(KEY_SCREEN));
            hideProgressBar();
            msisdn = state.getString(KEY_MSISDN);
            startActionIfNeeded(RegisterFragment.Action.values()[state.getInt(KEY_ACTION)]);

            // The shown number is stored under the view's id turned into a string. It is only
            // written back when present.
            if (state.getString(mMSISDN.getId() + "") != null) {
                mMSISDN.setText(state.getString(mMSISDN.getId() + ""));
            }

            return true;
        }

        return false;
    }

    private void startActionIfNeeded(Action action) {

        // Restarts the interrupted request from the beginning. NONE matches no case, so nothing
        // runs.
        switch (action) {

            case getUserByIp:
                getUserByIp();
                break;
            case registrationByIp:
                registrationByIp();
                break;
            case startRegistration:
                startRegistration();
                break;
            case validateTempPassword:
                validateTempPassword();
                break;
            case authenticateUser:
                authenticateUser();
                break;
            case authenticateUserByIp:
                authenticateUserByIp();
                break;
        }

    }

    private void getUserByIp() {
        Log.d("manazzAPP", "UC 3.1 MF 1");
        showProgressBar(Action.getUserByIp);

        UserServiceHelper.getUserByIp(getActivity(), new ServiceCallback<GetUserByIp>() {

            @Override
            public void onResponseReceived(GetUserByIp getUserByIp, ServiceError serviceError) {

                Log.d(TAG, "frgmnt: getUserByIp response");
                hideProgressBar();

                // An error is turned into a fresh GetUserByIp, so both outcomes go through
                // handleResponse.
                if (serviceError != null) {
                    handleResponse(new GetUserByIp());
                } else {
                    handleResponse(getUserByIp);
                }

            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putInt(KEY_SCREEN, currentScreen);
        // Saves the pending request by its ordinal so stateRestored can rerun it. For example,
        // rotating during the code check saves validateTempPassword and sends that request again.
        outState.putInt(KEY_ACTION, lastAction.ordinal());
        outState.putString(KEY_MSISDN, msisdn);
        outState.putString(mMSISDN.getId() + "", mMSISDN.getText().toString());

        super.onSaveInstanceState(outState);

    }

    private void handleResponse(GetUserByIp user ) {
        Log.d("manazzAPP", "UC 3.1 MF 2");
        // A missing or empty number, such as after a failed lookup, leads to manual entry. A known
        // number is stored through setMsisdn, which also fills the phone field. clickGoToLogin
        // then passes that field's text to login.
        if (user.getMsisdn() != null && !user.getMsisdn().isEmpty()) {
            setMsisdn(user.getMsisdn());
            Log.d("manazzAPP", "UC 3.2 MF 2.a");
            mMSISDN.setText(user.getMsisdn());
            Log.d("manazzAPP", "UC 3.2 AF 3.1.1 1");
            if (user.isRegistered()) {
                Log.d("manazzAPP", "UC 3.2 AF 3.1.1 1.a");
                clickGoToLogin(true);
            } else {
                Log.d("manazzAPP", "UC 3.2 AF 3.1.1 1");
                registrationByIp();
            }
        } else {
            Log.d("manazzAPP", "UC 3.1 MF 3");
            setScreen(MR_ENTER_PHONE_NO);
        }

    }

    private void registrationByIp() {
        Log.d("manazzAPP", "UC 3.2 AF 3.1.1 2");
        showProgressBar(Action.registrationByIp);

        UserServiceHelper.startRegistrationByIp(new ServiceCallback<Void>() {
            @Override
            public void onResponseReceived(Void aVoid, ServiceError serviceError) {
                hideProgressBar();

                // When IP registration fails, the user sees the error and the manual phone entry
                // screen. On success, the user must accept the terms and tap auto-register on
                // AR_YOURS_PHONE.
                if (serviceError != null) {
                    MainActivity.getInstance().showErrorDialog(serviceError);
                    setScreen(MR_ENTER_PHONE_NO);
                } else {
                    Log.d("manazzAPP", "UC 3.2 AF 3.1.1 3");
                    setScreen(AR_YOURS_PHONE);
                }
            }
        });
    }

    private void setScreen(int id) {

        currentScreen = id;
        // Each view is shown only for the screens listed in its condition. For MR_ENTER_REG_CODE,
        // the code field, the finish button and the checkbox block are shown, and the phone entry,
        // switch-to-login and "your phone" bodies are hidden. PROFILE hides the whole forms
        // container and shows only the profile form.
        boolean profile = (id == PROFILE);

        int enterPhoneNo = (id == MR_ENTER_PHONE_NO) ? View.VISIBLE : View.GONE;
        int enterRegCode = (id == MR_ENTER_REG_CODE) ? View.VISIBLE : View.GONE;
        int checks = (id == AR_YOURS_PHONE || id == MR_ENTER_REG_CODE)
                ? View.VISIBLE : View.GONE;
        int goToLogin = (id == MR_ENTER_PHONE_NO) ? View.VISIBLE : View.GONE;
        int yourPhoneNo = (id == AR_YOURS_PHONE) ? View.VISIBLE : View.GONE;

        int forms = profile ? View.GONE : View.VISIBLE;
        int profileFormVisibility = profile ? View.VISIBLE : View.GONE;

        mBodySubmitPhone.setVisibility(enterPhoneNo);
        mBodySwitchToLogin.setVisibility(goToLogin);
        mRegistrationCode.setVisibility(enterRegCode);
        mBodyChecks.setVisibility(checks);
        mFinishRegistration.setVisibility(enterRegCode);
        mBodyYourPhoneNo.setVisibility(yourPhoneNo);
        mRegisterBody.setVisibility(yourPhoneNo);

        mForms.setVisibility(forms);
        this.profileForm.setVisibility(profileFormVisibility);
        this.mManualRegister.setVisibility(enterPhoneNo);

        // A callback can arrive when no view is attached, so the divider lookup and keyboard
        // hiding are skipped then. The divider follows the phone entry body.
        if (getView() != null) {
            this.getView().findViewById(R.id.plusDivider).setVisibility(enterPhoneNo);
            ViewUtils.hideKeyboard((ViewGroup) getView());
        }

        if (profile) {
            this.profileForm.setFormType(ProfileForm.FORM_FOR_REGISTRATION);
        }
    }

    @Override
    public void onClick(View v) {

        // Any open dialog is closed before acting on the tap. Each case then logs an analytics
        // event and runs its handler. Taps on other ids do nothing.
        MainActivity.getInstance().dismissDialogs();

        switch (v.getId()) {

            case R.id.registerNotYou:
                GAUtils.sendUIEvent(GAUtils.Action.button_press, GAUtils.Label.register_as_other_user);
                clickLogInAsAnotherUser();
                break;
            case R.id.registerTermsLink:
                GAUtils.sendUIEvent(GAUtils.Action.button_press, GAUtils.Label.show_terms_conditions);
                clickShowTerms();
                break;
            case R.id.registerFinish:
                GAUtils.sendUIEvent(GAUtils.Action.button_press, GAUtils.Label.finish_registration);
                clickFinishRegistration();
                break;
            case R.id.registerGoToLogin:
                GAUtils.sendUIEvent(GAUtils.Action.button_press, GAUtils.Label.go_to_login);
                clickGoToLogin(false);
                break;
            case R.id.registerManualRegister:
                GAUtils.sendUIEvent(GAUtils.Action.button_press, GAUtils.Label.submit_msisdn);
                clickSubmitMSISDN();
                break;
            case R.id.registerAutoRegister:
                GAUtils.sendUIEvent(GAUtils.Action.button_press, GAUtils.Label.register_automaticaly);
                clickAutoRegister();
                break;

        }
    }

    private void clickPostPaid() {
        // Not implemented
    }

    private void clickSubmitMSISDN() {
        Log.d("manazzAPP", "UC 3.1 MF 4");
        // An invalid number gets an error dialog and no request is sent. A valid one is stored as
        // msisdn before startRegistration reads it.
        if (!UserDataValidator.isUsernameValid(mPhoneNo.getText())) {
            MainActivity.getInstance().showErrorDialog(R.string.newpwd_emptymsisdn_errormsg);
        } else {
            Log.d("manazzAPP", "UC 3.1 MF 5");
            msisdn = mPhoneNo.getText().toString();
            Log.d("manazzAPP", "UC 3.1 MF 6");
            startRegistration();
        }
    }

    private void startRegistration() {
        showProgressBar(Action.startRegistration);

        UserServiceHelper.startRegistration(msisdn, new ServiceCallback<Void>() {
            @Override
            public void onResponseReceived(Void aVoid, ServiceError serviceError) {
                hideProgressBar();

                // On error the dialog is shown and the current screen stays. On success the
                // registration-code screen opens.
                if (serviceError != null) {
                    MainActivity.getInstance().showErrorDialog(serviceError);
                } else {
                    MainActivity.getInstance().showSuccessMessage(R.string.register_after_startregistration_okmsg);
                    Log.d("manazzAPP", "UC 3.1 MF 7");
                    setScreen(MR_ENTER_REG_CODE);
                }
            }
        });
    }

    private void clickFinishRegistration() {
        Log.d("manazzAPP", "UC 3.1 MF 8");
        // The code is checked before the terms. For example, with an empty code and the terms
        // unticked, only the code error is shown.
        if (mRegistrationCode.getText().toString().isEmpty()) {
            MainActivity.getInstance().showErrorDialog(R.string.registrationcode_incorrect_errormsg);
        } else if (!mAcceptsTerms.isChecked()) {
            MainActivity.getInstance().showErrorDialog(R.string.needtoagreewithterms_errormsg);
        } else {
            Log.d("manazzAPP", "UC 3.1 MF 9");
            validateTempPassword();
        }

    }

    private void validateTempPassword() {

        showProgressBar(Action.validateTempPassword);
        // The number and the code typed by the user are sent. On success the same pair is used as
        // credentials in authenticateUser.
        UserServiceHelper.validateTempPassword(msisdn, mRegistrationCode.getText().toString(), new ServiceCallback<Void>() {
            @Override
            public void onResponseReceived(Void aVoid, ServiceError serviceError) {
                hideProgressBar();

                if (serviceError != null) {
                    MainActivity.getInstance().showErrorDialog(serviceError);
                } else {
                    authenticateUser();
                }
            }
        });
    }

    private void authenticateUser() {
        Log.d("manazzAPP", "UC 3.1 MF 10");
        showProgressBar(Action.authenticateUser);

        UserServiceHelper.authenticateUser(msisdn, mRegistrationCode.getText().toString(), new ServiceCallback<AuthResponse>() {
            @Override
            public void onResponseReceived(AuthResponse authResponse, ServiceError serviceError) {
                hideProgressBar();
                validateUser(authResponse, serviceError);
            }
        });
    }

    private void authenticateUserByIp() {

        Log.d("manazzAPP", "UC 3.1 MF 10");
        showProgressBar(Action.authenticateUserByIp);

        // The IP variant sends no number. msisdn was set earlier by handleResponse, and saveUser
        // later uses it as the account name.
        UserServiceHelper.authenticateUserByIp(new ServiceCallback<AuthResponse>() {
            @Override
            public void onResponseReceived(AuthResponse authResponse, ServiceError serviceError) {
                hideProgressBar();
                Log.d("manazzAPP", "UC 3.2 AF 3.1.1 6");
                validateUser(authResponse, serviceError);
            }
        });

    }

    /**
     * Both authentication paths end here. An error only shows a dialog and leaves the screen as it
     * was. On success the account is saved, the auto-login choice is stored in the account
     * manager, and the profile form opens for registration.
     */
    private void validateUser(AuthResponse authResponse, ServiceError serviceError) {
        if (serviceError != null) {
            MainActivity.getInstance().showErrorDialog(serviceError);
        } else {
            MainActivity.getInstance().showSuccessMessage(R.string.register_after_auth_okmsg);
            Log.d("manazzAPP", "UC 3.1 MF 11");
            saveUser(authResponse);
            Log.d("manazzAPP", "UC 3.1 MF 14");
            ManaZZApplication.getAccountManager().setIsAutoLoginRequired(mAutoLogin.isChecked());
            if (mAutoLogin.isChecked()) {
                Log.d("manazzAPP", "UC 3.1 MF 14.a");
            }
            Log.d("manazzAPP", "UC 3.1 MF 15");
            setScreen(PROFILE);
        }
    }

    private void clickAutoRegister() {
        Log.d("manazzAPP", "UC 3.2 AF 3.1.1 4");
        // Only the terms checkbox is checked here, because the number was found by IP.
        if (!mAcceptsTerms.isChecked()) {
            MainActivity.getInstance().showErrorDialog(R.string.needtoagreewithterms_errormsg);
        } else {
        Log.d("manazzAPP", "UC 3.2 AF 3.1.1 5");
            authenticateUserByIp();
        }
    }

    /**
     * The flag is true only when the IP lookup found an already registered number. A button tap
     * passes false.
     */
    private void clickGoToLogin(boolean isAutoLoginEnabled) {

        // Passes the phone field's text: the typed number, or the one an IP lookup filled in.
        signUpActions.switchToLogin(isAutoLoginEnabled, mPhoneNo.getText().toString());
    }

    private void clickShowTerms() {

        String url = MessageServiceHelper.getMessage(R.string.termsandconditions_url);
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    private void clickLogInAsAnotherUser() {
        Log.d("manazzAPP", "UC 3.2 AF 3.1.2 1.a");
        // Goes back to manual entry. The phone field still holds the number found by IP until the
        // user edits it.
        setScreen(MR_ENTER_PHONE_NO);
    }

    private void saveUser(AuthResponse response) {
        // The account is named by msisdn and stores the auth response. It needs accountManager,
        // which is set in onActivityCreated.
        Account account = new Account(msisdn, LocalAccountManager.MANAZZ_ACCOUNT_TYPE);
        accountManager.addAccount(account,response);
    }

    @Override
    public void onFormSkip() {
        Log.d("manazzAPP", "UC 3.2 AF 3.1.3 1.a");
        // Skipping the profile closes the login dialog, if it is showing, and then this dialog.
        if (MainActivity.getInstance().getLoginFragment().isAdded()) {
            MainActivity.getInstance().getLoginFragment().dismiss();
        }
        dismiss();
    }

    @Override
    public void onUserProfileDataSaved(SaveUserData userData) {
        if (MainActivity.getInstance().getLoginFragment().isAdded()) {
            MainActivity.getInstance().getLoginFragment().dismiss();
        }
        if (isAdded()) {
            dismiss();
        }
        signUpActions.onRegister();
        // A reminder is scheduled only when the email or new password is exactly an empty string.
        // A null value does not match.
        if ("".equals(userData.getEmail()) || "".equals(userData.getNewPassword())) {
            GCMExecutorService.createReminder(ManaZZApplication.getContext(), msisdn);
        }
    }

    @Override
    public void onDataGet(GetUserProfileData response, ServiceError error) {
    }

    /**
     * Records the request before showing the overlay, so a state save taken while it runs can
     * restart it.
     */
    public void showProgressBar(Action action) {
        lastAction = action;
        this.mLoading.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        this.mLoading.setVisibility(View.GONE);
        lastAction = Action.NONE;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog, for example with back, closes the host activity as well.
        getActivity().finish();
        super.onCancel(dialog);
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marks the start and end of this screen's analytics visit.
        GAUtils.setScreenStart(RegisterFragment.class);
    }

    @Override
    public void onStop() {
        super.onStop();
        GAUtils.setScreenStop();
    }

    /**
     * Requests that can be pending while the overlay shows. NONE means none is pending. Their
     * order is saved as an ordinal, so new values must not shift the existing ones.
     */
    private enum Action {
        getUserByIp,
        registrationByIp,
        startRegistration,
        validateTempPassword,
        authenticateUser,
        authenticateUserByIp,
        NONE
    }

    public void setMsisdn(String msisdn) {
        // Before onCreateView the phone field does not exist yet, so only the field is stored.
        // onActivityCreated copies it in later.
        if (mPhoneNo != null) {
            mPhoneNo.setText(msisdn);
        }
        this.msisdn = msisdn;
    }

}
