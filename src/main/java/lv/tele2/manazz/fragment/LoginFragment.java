/*
 * Runs a login dialog that first shows a prepaid/postpaid choice screen, then a container with
 * three panels that replace one another: the login form, the permanent-password form and a loading
 * view. On a fresh start it looks the user up by network IP. An unknown number shows the login
 * form, an unregistered one is handed to registration through the host's SignUpActions, and a
 * registered one tries IP auto-login. Both manual and IP login store the account, then fetch the
 * profile, which either asks for a permanent password or finishes through onLoggedIn. The pending
 * service call is kept in lastAction, so that after recreation the visible panel, the prelogin
 * flag and that call can all be restored.
 */
package lv.tele2.manazz.fragment;

import android.accounts.Account;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import lv.tele2.manazz.MainActivity;
import lv.tele2.manazz.ManaZZApplication;
import lv.tele2.manazz.R;
import lv.tele2.manazz.authorization.LocalAccountManager;
import lv.tele2.manazz.dto.AuthResponse;
import lv.tele2.manazz.dto.GetUserByIp;
import lv.tele2.manazz.dto.GetUserProfileData;
import lv.tele2.manazz.fragment.base.BaseLoginRegistrationFragment;
import lv.tele2.manazz.servicehelper.NotificationServiceHelper;
import lv.tele2.manazz.servicehelper.ServiceCallback;
import lv.tele2.manazz.servicehelper.UserServiceHelper;
import lv.tele2.manazz.serviceimpl.ServiceError;
import lv.tele2.manazz.util.GAUtils;
import lv.tele2.manazz.util.SignUpActions;
import lv.tele2.manazz.util.UserDataValidator;
import lv.tele2.manazz.util.ViewUtils;
import lv.tele2.manazz.view.Button;
import lv.tele2.manazz.view.EditText;

public class LoginFragment extends BaseLoginRegistrationFragment implements View.OnClickListener {
    /**
     * The form constants are the panels' own view ids, so currentForm, and the value saved under
     * KEY_FORM, is a resource id that setVisibleForm compares against these three.
     */
    private static final int FORM_LOGIN = R.id.loginLoginBody;
    private static final int FORM_PASSWORD = R.id.loginCreatePermamentPasswordBody;
    private static final int FORM_LOADING = R.id.loginLoading;

    /**
     * Bundle keys for the visible panel, the ordinal of the pending Action and whether the
     * prelogin choice screen is showing.
     */
    private static final String KEY_FORM = "lv.tele2.manazz.KEY_FORM";
    private static final String KEY_ACTION = "lv.tele2.manazz.KEY_ACTION";
    private static final String KEY_PRELOGIN_STATE = "lv.tele2.manazz.KEY_PROLOGIN_STATE";


    private SignUpActions signUpActions;
    private int currentForm;
    private GetUserProfileData userProfileData;
    /**
     * When false, onActivityCreated skips the IP lookup and passes an empty GetUserByIp to
     * handleResponse, the same object a failed lookup produces.
     */
    private boolean autoLoginEnabled = true;
    /**
     * Preset number copied into the username field in onActivityCreated; setMsisdn can run before
     * the views exist, so the value is kept here as well.
     */
    private String msisdn = "";
    private View mFirstLoginScreen;
    private View mLoginContainer;
    /**
     * Starts true, is cleared by the prepaid button and survives recreation through
     * KEY_PRELOGIN_STATE.
     */
    private boolean mPreLoginWindowState = true;

    private static final String TAG = LoginFragment.class.getSimpleName();
    private View mView;
    private LinearLayout mLoginForm;
    private LinearLayout mNewPermanentPasswordForm;
    private View mLoading;
    private EditText mUserName;
    private EditText mPassword;
    private Button mLogin;
    private Button mOrderNewPass;
    private EditText mPermanentPassword;
    private EditText mPermanentPasswordConfirm;

    private Button mSavePermanentPassword;

    /**
     * Service call currently in flight: set by showProgressBar, reset to NONE by hideProgressBar,
     * and saved by ordinal in onSaveInstanceState.
     */
    private Action lastAction;

    public LoginFragment() {
        setStyle(STYLE_NORMAL, R.style.AppTheme_LoginDialogTheme);
    }

    @Override
    public void onAttach(Activity activity) {

        try {
            // The host activity must implement SignUpActions, since the registration switch and
            // onLogin go through it; if it does not, attaching fails with
            // IllegalArgumentException.
            signUpActions = (SignUpActions) activity;
        } catch (ClassCastException e) {
            // The hosting activity does not implement SignUpActions
            throw new IllegalArgumentException(
                    "Parent class should implement OnLoginListener");
        }

        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_login, null);

        if (savedInstanceState != null) {
            // When a saved state lacks the key, the default is false, so the choice screen stays
            // hidden after recreation unless it was saved as showing.
            mPreLoginWindowState = savedInstanceState.getBoolean(KEY_PRELOGIN_STATE, false);
        }

        mFirstLoginScreen = mView.findViewById(R.id.firstLoginScreen);
        mLoginContainer = mView.findViewById(R.id.loginContainer);

        // This has to follow the two lookups above, because both helpers toggle those containers.
        if (mPreLoginWindowState) {
            showPrelogin();
        } else {
            hidePrelogin();
        }

        mUserName = (EditText) mView.findViewById(R.id.loginUsername);
        mPassword = (EditText) mView.findViewById(R.id.loginPassword);
        mOrderNewPass = (Button) mView.findViewById((R.id.loginOrderNewPassword));
        mLogin = (Button) mView.findViewById(R.id.loginLogin);

        mPermanentPassword = (EditText) mView.findViewById(R.id.loginPassPermament);
        mPermanentPasswordConfirm = (EditText) mView.findViewById(R.id.loginPassPermanentConfirm);
        mSavePermanentPassword = (Button) mView.findViewById(R.id.loginSavePassword);

        mButtonPrepaid = (Button) mView.findViewById(R.id.buttonPrepaid);
        // Prepaid goes straight to the login container and remembers that in mPreLoginWindowState,
        // so a recreation does not bring the choice screen back.
        mButtonPrepaid.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  mPreLoginWindowState = false;
                                                  hidePrelogin();
                                              }
                                          }
        );

        mButtonPostpaid = (Button) mView.findViewById(R.id.buttonPostpaid);
        mButtonPostpaid.setOnClickListener(mPostpaidClickListener);


        mLoginForm = (LinearLayout) mView.findViewById(R.id.loginLoginBody);
        mNewPermanentPasswordForm = (LinearLayout) mView
                .findViewById(R.id.loginCreatePermamentPasswordBody);
        mLoading = mView.findViewById(R.id.loginLoading);

        // The register, login, order-password and save-password buttons all share onClick, which
        // dispatches on the view id.
        mView.findViewById(R.id.loginGoToRegister).setOnClickListener(this);

        mOrderNewPass.setOnClickListener(this);
        mLogin.setOnClickListener(this);
        mSavePermanentPassword.setOnClickListener(this);

        return mView;
    }

    private void hidePrelogin() {
        mLoginContainer.setVisibility(View.VISIBLE);
        mFirstLoginScreen.setVisibility(View.GONE);
    }

    private void showPrelogin() {
        mLoginContainer.setVisibility(View.GONE);
        mFirstLoginScreen.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            ViewUtils.hideKeyboard((ViewGroup) getView());
        }
        // msisdn starts as an empty string, so the username field is set here even when setMsisdn
        // was never called.
        if (msisdn != null) {
            Log.e("MSISDNas", "Log " + msisdn);
            mUserName.setText(msisdn);
            Log.e("MSISDNas", "Log=" + mUserName.getText().toString());
        }
        // Only a start without saved state begins the IP lookup; a restored start has already
        // re-shown its panel and reissued its pending call inside stateRestored.
        if (!stateRestored(savedInstanceState)) {
            setVisibleForm(FORM_LOADING);
            Log.d("manazzAPP", "UC 3.2 MF 1");

            if (autoLoginEnabled) {
                getUserByIp();
            } else {
                lastAction = Action.NONE;
                handleResponse(new GetUserByIp());
            }
            NotificationServiceHelper.clean();
        }
    }

    private boolean stateRestored(Bundle savedInstanceState) {
        boolean stateRestored = false;

        if (savedInstanceState != null) {
            // Order matters here: first the saved panel comes back, then hideProgressBar clears
            // the overlay and lastAction, and then the saved action is replayed, which shows
            // progress again if it starts a call. Ordinal 0 is NONE, so a missing key replays
            // nothing.
            setVisibleForm(savedInstanceState.getInt(KEY_FORM));
            hideProgressBar();
            repeatLastAction(Action.values()[savedInstanceState.getInt(KEY_ACTION)]);
            stateRestored = true;
        }

        return stateRestored;
    }

    private void repeatLastAction(Action action) {
        // Restarts the call that was pending when the state was saved; NONE falls to default and
        // does nothing.
        switch (action) {
            case getUserByIp:
                getUserByIp();
                break;
            case autoLoginThroughIP:
                autoLoginThroughIP();
                break;
            case sendTempPassword:
                sendTempPassword();
                break;
            case authenticateUser:
                autoLoginThroughIP();
                break;
            case getUserProfileData:
                getUserProfileData();
                break;
            case savePermanentPassword:
                savePermanentPassword();
                break;
            default:
                break;
        }
    }

    private void getUserByIp() {
        showProgressBar(Action.getUserByIp);

        UserServiceHelper.getUserByIp(getActivity(), new ServiceCallback<GetUserByIp>() {
            @Override
            public void onResponseReceived(GetUserByIp response, ServiceError error) {
                Log.d(TAG, "frgmnt: getUserByIp response");
                hideProgressBar();

                // A failed lookup is treated as an empty result, so the user gets the login form
                // rather than an error dialog.
                if (error != null) {
                    handleResponse(new GetUserByIp());
                } else {
                    handleResponse(response);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_FORM, currentForm);
        // The enum ordinal is stored, so reordering the Action constants would change how saved
        // bundles are replayed.
        outState.putInt(KEY_ACTION, lastAction.ordinal());
        outState.putBoolean(KEY_PRELOGIN_STATE, mPreLoginWindowState);
        super.onSaveInstanceState(outState);
    }

    private void handleResponse(GetUserByIp response) {
        // Example: a null or "" msisdn shows the login form. A non-empty number fills the username
        // field, then goes to registration with true if not registered (the Register button passes
        // false), or to autoLoginThroughIP if registered.
        if (response.getMsisdn() == null || response.getMsisdn().isEmpty()) {
            Log.d("manazzAPP", "UC 3.2 MF 2.a");
            Log.d("manazzAPP", "UC 3.2 MF 3");
            setVisibleForm(FORM_LOGIN);
        } else {
            Log.d("manazzAPP", "UC 3.2 MF 2.b");
            mUserName.setText(response.getMsisdn());

            if (!response.isRegistered()) {
                Log.d("manazzAPP", "UC 3.2 MF 2.b.i");
                signUpActions.switchToRegistration(true, mUserName.getText().toString());
            } else {
                Log.d("manazzAPP", "UC 3.2 MF 2.b.ii");
                autoLoginThroughIP();
            }
        }
    }

    private void autoLoginThroughIP() {
        Log.d("manazzAPP", "UC 3.2 AF 3.2.1 1.a");

        // If the stored preferences do not allow auto-login, the user is simply left on the login
        // form with no network call.
        if (!ManaZZApplication.getPreferences().canAutoLogin()) {
            setVisibleForm(FORM_LOGIN);
            return;
        }

        showProgressBar(Action.autoLoginThroughIP);
        // A success stores the account under the username field's number and then fetches the
        // profile. An error shows a dialog and the login form, and a null response without an
        // error shows the login form without any dialog.
        UserServiceHelper.authenticateUserByIp(new ServiceCallback<AuthResponse>() {
            @Override
            public void onResponseReceived(AuthResponse response, ServiceError error) {
                hideProgressBar();
                if (error != null) {
                    MainActivity.getInstance().showErrorDialog(error);
                    Log.d("manazzAPP", "UC 3.2 AF 3.2.1 1.a.i");
                    setVisibleForm(FORM_LOGIN);
                } else if (response != null) {
                    saveUser(response);
                    getUserProfileData();
                } else {
                    setVisibleForm(FORM_LOGIN);
                }
            }
        });
    }

    /**
     * Exactly one of the three panels is left visible, and the choice is recorded for
     * onSaveInstanceState. mLoading is also toggled separately by showProgressBar and
     * hideProgressBar without touching currentForm.
     */
    private void setVisibleForm(int form) {
        if (getView() != null) {
            ViewUtils.hideKeyboard((ViewGroup) getView());
        }
        currentForm = form;
        mLoginForm.setVisibility(FORM_LOGIN == form ? View.VISIBLE : View.GONE);
        mNewPermanentPasswordForm.setVisibility(FORM_PASSWORD == form ? View.VISIBLE : View.GONE);
        mLoading.setVisibility(FORM_LOADING == form ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Open dialogs are dismissed before any button is handled, and all four fields lose focus
        // after every click.
        MainActivity.getInstance().dismissDialogs();
        switch (view.getId()) {
            case R.id.loginLogin:
                GAUtils.sendUIEvent(GAUtils.Action.button_press, GAUtils.Label.login);
                clickLogin();
                break;
            case R.id.loginOrderNewPassword:
                GAUtils.sendUIEvent(GAUtils.Action.button_press, GAUtils.Label.order_new_password);
                clickOrderNewPassword();
                break;
            case R.id.loginGoToRegister:
                signUpActions.switchToRegistration(false, mUserName.getText().toString());
                break;
            case R.id.loginSavePassword:
                GAUtils.sendUIEvent(GAUtils.Action.button_press, GAUtils.Label.save_new_password);
                clickSavePassword();
                break;
            default:
                break;
        }

        mUserName.clearFocus();
        mPassword.clearFocus();
        mPermanentPassword.clearFocus();
        mPermanentPasswordConfirm.clearFocus();
    }

    private void clickOrderNewPassword() {
        Log.d("manazzAPP", "UC 3.2 AF 3.2.2 1");
        // The username is checked with the same validator and error message as in clickLogin
        // before any request is sent.
        if (UserDataValidator.isUsernameValid(mUserName.getText())) {
            sendTempPassword();
        } else {
            MainActivity.getInstance().showErrorDialog(R.string.newpwd_emptymsisdn_errormsg);
        }
    }

    private void sendTempPassword() {
        showProgressBar(Action.sendTempPassword);
        // A success only shows an information dialog; the visible panel does not change, so the
        // user can then log in with the new password.
        UserServiceHelper.sendTempPassword(mUserName.getText(), new ServiceCallback<Void>() {
            @Override
            public void onResponseReceived(Void response, ServiceError error) {
                hideProgressBar();
                if (error != null) {
                    MainActivity.getInstance().showErrorDialog(error);
                } else {
                    MainActivity.getInstance().showMessageDialog(R.string.newpwdtitle_label, R.string.newpwdinfo_label);


                }
            }
        });
    }

    private void clickLogin() {
        if (getView() != null) {
            ViewUtils.hideKeyboard((ViewGroup) getView());
        }
        Log.d("manazzAPP", "UC 3.2 MF 4");

        if (!UserDataValidator.isUsernameValid(mUserName.getText())) {
            MainActivity.getInstance().showErrorDialog(R.string.newpwd_emptymsisdn_errormsg);
        } else if (mPassword.getText().length() < 1) {
            MainActivity.getInstance().showErrorDialog(R.string.login_emptypassword_errormsg);
        } else {
            Log.d("manazzAPP", "UC 3.2 MF 5");
            authenticateUser();
        }
    }

    private void authenticateUser() {
        showProgressBar(Action.authenticateUser);
        // The callback hands both the result and the error to validateUser, which decides the next
        // step.
        UserServiceHelper.authenticateUser(mUserName.getText().toString(), mPassword.getText()
                .toString(), new ServiceCallback<AuthResponse>() {
            @Override
            public void onResponseReceived(AuthResponse response, ServiceError error) {
                hideProgressBar();
                validateUser(response, error);
            }
        });
    }

    private void validateUser(AuthResponse response, ServiceError error) {
        Log.d("manazzAPP", "UC 3.2 MF 6");
        // An error leads to a dialog and the login form; otherwise the same follow-up as IP login
        // runs: store the account, then fetch the profile.
        if (error != null) {
            // Show error
            MainActivity.getInstance().showErrorDialog(error);
            setVisibleForm(FORM_LOGIN);
        } else {
            MainActivity.getInstance().showSuccessMessage(R.string.login_after_auth_okmsg);
            Log.d("manazzAPP", "UC 3.2 MF 7");
            saveUser(response);
            getUserProfileData();
        }
    }

    private void getUserProfileData() {
        Log.d("manazzAPP", "UC 3.2 MF 8");
        showProgressBar(Action.getUserProfileData);
        UserServiceHelper.getUserProfileData(new ServiceCallback<GetUserProfileData>() {
            @Override
            public void onResponseReceived(GetUserProfileData response, ServiceError error) {
                hideProgressBar();
                // The profile is stored even when the call fails, and savePermanentPassword later
                // sends this stored value.
                userProfileData = response;
                if (error != null) {
                    MainActivity.getInstance().showErrorDialog(error);
                    setVisibleForm(FORM_LOGIN);
                } else {
                    Log.d("manazzAPP", "UC 3.2 MF 9");
                    // A non-permanent password switches to the permanent-password panel. Otherwise
                    // the subscription's auto-login flag is copied into the account manager before
                    // the login is finished.
                    if (!response.isPasswordPermanent()) {
                        Log.d("manazzAPP", "UC 3.2 AF 3.2.3");
                        Log.d("manazzAPP", "UC 3.2 AF 3.2.3 1.a");
                        setVisibleForm(FORM_PASSWORD);
                    } else {
                        Log.d("manazzAPP", "UC 3.2 MF 10");
                        ManaZZApplication.getAccountManager().setIsAutoLoginRequired(
                                response.getIsAutoLoginSubscribed());

                        if (response.getIsAutoLoginSubscribed()) {
                            Log.d("manazzAPP", "UC 3.2 MF 10.a");
                        } else {
                            Log.d("manazzAPP", "UC 3.2 MF 10.b");
                        }

                        Log.d("manazzAPP", "UC 3.2 MF 11");
                        onLoggedIn();
                    }
                }
            }
        });
    }

    private void saveUser(AuthResponse response) {
        // The account is named after the current text of the username field and uses the app's
        // account type; the auth response is handed to the account manager with it.
        Account account = new Account(mUserName.getText().toString(), LocalAccountManager.MANAZZ_ACCOUNT_TYPE);
        ManaZZApplication.getAccountManager().addAccount(account, response);
    }

    private void clickSavePassword() {
        Log.d("manazzAPP", "UC 3.2 AF 3.2.3 1.b");
        // Strength is checked before the two entries are compared, so a weak password reports
        // insecurity even if the entries also differ.
        if (!UserDataValidator.isPasswordValid(mPermanentPassword.getText().toString())) {
            MainActivity.getInstance().showErrorDialog(R.string.passwordnotsecure_errormsg);
        } else if (!mPermanentPassword.getText().toString()
                .equals(mPermanentPasswordConfirm.getText().toString())) {
            MainActivity.getInstance().showErrorDialog(R.string.newpasswordsdontmatch_errormsg);
        } else {
            Log.d("manazzAPP", "UC 3.2 AF 3.2.3 1.d");
            savePermanentPassword();
        }
    }

    private void savePermanentPassword() {
        showProgressBar(Action.savePermanentPassword);
        // Sends the profile stored by getUserProfileData, the login password field's text and the
        // new password, so it depends on that profile call having completed first.
        UserServiceHelper.savePermanentPassword(userProfileData, mPassword.getText()
                .toString(), mPermanentPassword.getText().toString(), new ServiceCallback<Void>() {
            @Override
            public void onResponseReceived(Void response, ServiceError error) {
                hideProgressBar();
                if (error != null) {
                    MainActivity.getInstance().showErrorDialog(error);
                } else {
                    MainActivity.getInstance().showSuccessMessage(R.string.login_after_saveuserdata_okmsg);
                    Log.d("manazzAPP", "UC 3.2 AF 3.2.3 1.e");
                    onLoggedIn();
                }
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog finishes the host activity too, and auto-login is switched back
        // on.
        autoLoginEnabled = true;
        getActivity().finish();
        super.onCancel(dialog);
    }

    public void onLoggedIn() {
        Log.e("LoginFrament", "onLoggedIn");
        // The host is told about the login before the fields are cleared and the dialog is
        // dismissed.
        signUpActions.onLogin();
        mUserName.setText("");
        mPassword.setText("");
        mPermanentPassword.setText("");
        mPermanentPasswordConfirm.setText("");
        dismiss();
    }

    public void showProgressBar(Action action) {
        // The action is recorded before the overlay appears, so a recreation during the call can
        // replay it.
        lastAction = action;
        mLoading.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        lastAction = Action.NONE;
        mLoading.setVisibility(View.GONE);
    }

    public void setAutoLoginEnabled(boolean enabled) {
        autoLoginEnabled = enabled;
    }

    public void setMsisdn(String msisdn) {
        // mUserName is null until onCreateView runs; the stored msisdn is applied later in
        // onActivityCreated.
        if (mUserName != null) {
            mUserName.setText(msisdn);
        }
        this.msisdn = msisdn;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Screen tracking is started here and stopped in onStop, so each visible period is
        // reported once.
        GAUtils.setScreenStart(LoginFragment.class);
    }

    @Override
    public void onStop() {
        super.onStop();
        GAUtils.setScreenStop();
    }

    /**
     * NONE must stay first, because a missing KEY_ACTION reads as ordinal 0 and must replay
     * nothing.
     */
    private enum Action {
        NONE, getUserByIp, autoLoginThroughIP, sendTempPassword, authenticateUser, getUserProfileData, savePermanentPassword;
    }
}
