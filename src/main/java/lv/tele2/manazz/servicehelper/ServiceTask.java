/*
 * Wraps one service operation and routes its outcome to a ServiceCallback. A subclass implements
 * the no-argument doInBackground, and the varargs overload runs it. That overload turns any
 * exception into a stored ServiceError, and on an expired token it refreshes the credentials once
 * and retries. onPostExecute must then receive that return value: it records result and error for
 * replay, logs the user out if the token is still expired, and otherwise calls the callback,
 * holding back repeat errors of periodical tasks. Credentials come from the account manager
 * through getAuthResponse, which refreshes them when stale.
 */
package lv.tele2.manazz.servicehelper;

import android.util.Log;

import lv.tele2.manazz.MainActivity;
import lv.tele2.manazz.ManaZZApplication;
import lv.tele2.manazz.authorization.LocalAccountManager;
import lv.tele2.manazz.dto.AuthResponse;
import lv.tele2.manazz.dto.RefreshTokenResponse;
import lv.tele2.manazz.service.ExpireRest;
import lv.tele2.manazz.serviceimpl.ServiceError;
import lv.tele2.manazz.serviceimpl.ServiceLocator;
import lv.tele2.manazz.util.DateUtil;

public abstract class ServiceTask<Result> {

    private static final String TAG = ServiceTask.class.getSimpleName();
    /**
     * Once cancel sets this, onPostExecute does nothing at all, not even the logout on an expired
     * token.
     */
    private boolean canceled;
    /**
     * ignorePause and showProgress are only stored here and exposed through accessors.
     */
    private boolean ignorePause;
    private boolean showProgress;

    /**
     * Set through setPeriodical; when true, errors after the first delivered result are not passed
     * to the callback.
     */
    private boolean periodical;

    /**
     * Error of the latest attempt, written by the varargs doInBackground and read by
     * onPostExecute, so onPostExecute has to run after it.
     */
    private ServiceError serviceError;
    /**
     * Last recorded outcome, kept for replay; null until the first uncancelled onPostExecute.
     */
    private ServiceResult serviceResult;

    private ServiceCallback<Result> callback;

    /**
     * No callback and no progress; the callback-only constructor instead turns progress on.
     */
    public ServiceTask() {
        this(null, false);
    }

    public ServiceTask(ServiceCallback<Result> callback) {
        this(callback, true);
    }

    public ServiceTask(ServiceCallback<Result> callback, boolean showProgress) {
        this.callback = callback;
        this.showProgress = showProgress;
        Log.e("stacktrace",getClass().getSimpleName() + ":" + new Throwable().getStackTrace()[0].getLineNumber());
    }

    protected abstract Result doInBackground();

    /**
     * Never throws: a ServiceError is kept as is, any other exception is wrapped, and the method
     * then returns null.
     */
    protected Result doInBackground(Object... params) {
        // Cleared first so an error left from an earlier run of this object cannot reach
        // onPostExecute alongside a new result.
        serviceError = null;
        // Reading clears the flag; the retry after a token refresh reads as freshly as this try.
        boolean restExpired = ExpireRest.peekIsRestExpired();
        Log.e("stacktrace",getClass().getSimpleName() + ":" + new Throwable().getStackTrace()[0].getLineNumber());

        try {
            Log.e("stacktrace",getClass().getSimpleName() + ":" + new Throwable().getStackTrace()[0].getLineNumber());
            return doInBackground();
        } catch (ServiceError se) {
            this.serviceError = se;
        } catch (Exception e) {
            this.serviceError = new ServiceError(e);
        }
        Log.e("stacktrace",getClass().getSimpleName() + ":" + new Throwable().getStackTrace()[0].getLineNumber());

        // Only a token-expired error gets a single retry; any other error goes straight to the
        // final return of null.
        if (serviceError.isTokenExpired()) {
            // If the refresh fails, keep the token-expired error so the user gets logged out.
            try {
                refreshToken();
            } catch (Exception e) {
                return null;
            }
            Log.e("stacktrace",getClass().getSimpleName() + ":" + new Throwable().getStackTrace()[0].getLineNumber());
            // The refresh succeeded, so the earlier error is dropped before the second attempt; if
            // that attempt fails, its error replaces it and no further refresh is tried.
            serviceError = null;
            ExpireRest.expire(restExpired);
            try {
                return doInBackground();
            } catch (ServiceError se) {
                this.serviceError = se;
            } catch (Exception e) {
                this.serviceError = new ServiceError(e);
            }
        }
        Log.e("stacktrace",getClass().getSimpleName() + ":" + new Throwable().getStackTrace()[0].getLineNumber());

        return null;
    }

    /**
     * Reads the serviceError left by the varargs doInBackground, so it expects that call's return
     * value.
     */
    protected void onPostExecute(Result result) {
        Log.e("stacktrace",getClass().getSimpleName() + ":" + new Throwable().getStackTrace()[0].getLineNumber());
        /* If this task has been cancelled, don't notify the listener.*/

        if (!canceled) {
            Log.e("stacktrace",getClass().getSimpleName() + ":" + new Throwable().getStackTrace()[0].getLineNumber());

            // Computed before serviceResult is replaced, so it is true only for this task's first
            // delivery.
            boolean  firstResult = serviceResult == null;
            serviceResult = new ServiceResult(result, serviceError);

            try {
                Log.e("stacktrace",getClass().getSimpleName() + ":" + new Throwable().getStackTrace()[0].getLineNumber());
                Log.w(TAG, "TASK.onPostExecute type: " + (this.serviceError != null ? this.serviceError.getErrorType() : "null"));
                Log.w(TAG, "TASK.onPostExecute  msg: " + (this.serviceError != null ? this.serviceError.getErrorMessage() : "null"));

                // Logout on expired token.
                if (serviceError != null && serviceError.isTokenExpired()) {
                    Log.e("stacktrace",getClass().getSimpleName() + ":" + new Throwable().getStackTrace()[0].getLineNumber());
                    Log.e(TAG, "isUserLoggedIn: " + ManaZZApplication.getAccountManager().isUserLoggedIn());
                    // Logout and the switch to the login screen happen only while a user is logged
                    // in; either way the expired-token error never reaches the callback.
                    if (ManaZZApplication.getAccountManager().isUserLoggedIn()) {
                        ManaZZApplication.getAccountManager().logoutForever();
                        MainActivity.getInstance().switchToLogin(false, "");
                    }
                } else if (callback != null) {
                    Log.e("stacktrace",getClass().getSimpleName() + ":" + new Throwable().getStackTrace()[0].getLineNumber());
                    // Return error or result if this is single task, or first result if it's periodic.
                    if (serviceError != null && periodical && !firstResult) {
                        // Ignore
                    } else {
                        callback.onResponseReceived(result, serviceError);
                    }
                }
            } catch (Exception e) {
                // Exception in callback or elsewhere.
                Log.e("stacktrace",getClass().getSimpleName() + ":" + new Throwable().getStackTrace()[0].getLineNumber());
                Log.w(TAG, "Error handling response", e);
            }
        }
    }

    public ServiceCallback<Result> getCallback() {
        return callback;
    }

    public void setCallback(ServiceCallback<Result> callback) {
        this.callback = callback;
    }

    /**
     * Replays the stored result and error to the current callback, which setCallback may have
     * swapped; does nothing before the first delivery.
     */
    public void onResponseReceived() {
        Log.e("stacktrace",getClass().getSimpleName() + ":" + new Throwable().getStackTrace()[0].getLineNumber());
        if (callback != null && serviceResult != null) {
            Log.e("stacktrace", getClass().getSimpleName() + ":" + new Throwable().getStackTrace()[0].getLineNumber());
            callback.onResponseReceived(serviceResult.getResult(), serviceResult.getServiceError());
        }
    }

    /**
     * Returns the stored credentials, refreshing them first when DateUtil judges them expired, or
     * an empty AuthResponse when no user is logged in; synchronized locks only this task object.
     */
    protected synchronized AuthResponse getAuthResponse() {
        Log.e("stacktrace",getClass().getSimpleName() + ":" + new Throwable().getStackTrace()[0].getLineNumber());
        AuthResponse authResponse;

        LocalAccountManager lam = ManaZZApplication.getAccountManager();
        authResponse = lam.getAllUserData();

        Log.e("stacktrace",getClass().getSimpleName() + ":" + new Throwable().getStackTrace()[0].getLineNumber());
        if (lam.isUserLoggedIn()) {
            Log.e("stacktrace",getClass().getSimpleName() + ":" + new Throwable().getStackTrace()[0].getLineNumber());
            // expiresIn is divided by 60 before the age check, e.g. 3600 becomes 60.
            if (DateUtil.isExpiredData(authResponse.getReceivedResponse(), authResponse.getExpiresIn()/60)) {
                // RefreshTokenResponse is assignable to AuthResponse, so the refreshed data is
                // returned directly.
                authResponse = refreshToken();
            }
        } else {
            Log.e("stacktrace",getClass().getSimpleName() + ":" + new Throwable().getStackTrace()[0].getLineNumber());
            authResponse = new AuthResponse();
        }

        return authResponse;
    }

    /**
     * Exchanges the stored refresh token for new credentials and saves them through the account
     * manager before returning; exceptions from the service call propagate to the caller.
     */
    protected synchronized RefreshTokenResponse refreshToken() {
        Log.e("stacktrace",getClass().getSimpleName() + ":" + new Throwable().getStackTrace()[0].getLineNumber());
        Log.w(TAG, "refreshToken()    : -------------------");
        LocalAccountManager lam = ManaZZApplication.getAccountManager();
        AuthResponse authResponse= lam.getAllUserData();
        Log.w(TAG, "isUserLoggedIn()  : " + lam.isUserLoggedIn());
        Log.w(TAG, "isUserSaved()     : " + lam.isUserSaved());
        Log.w(TAG, "getAccount()      : " + (lam.getAccount() != null ? lam.getAccount().name : "hull"));
        // Logs only whether a refresh token exists, never its value.
        Log.w(TAG, "getRefreshToken() : " + (authResponse != null && authResponse.getRefreshToken() != null ? "present" : "null"));

        RefreshTokenResponse refreshTokenResponse = ServiceLocator.getUserService().refreshAccessToken(authResponse.getRefreshToken());
        lam.setUserData(refreshTokenResponse);
        return refreshTokenResponse;
    }

    /**
     * Each call runs getAuthResponse again, so a helper that calls getTokenType and then
     * getAccessToken reads the account data twice and may refresh on either read.
     */
    protected String getAccessToken() {
        return getAuthResponse().getAccessToken();
    }

    protected String getTokenType() {
        return getAuthResponse().getTokenType();
    }

    public boolean isPeriodical() {
        return periodical;
    }

    public void setPeriodical(boolean periodical) {
        this.periodical = periodical;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    /**
     * True once an uncancelled onPostExecute has recorded an outcome.
     */
    public boolean hasResult() {
        return serviceResult != null;
    }

    public void cancel() {
        canceled = true;
    }

    public void setIgnorePause(boolean ignorePause) {
        this.ignorePause = ignorePause;
    }

    public boolean isIgnorePause() {
        return ignorePause;
    }

    /**
     * Pairs a result with its error so onResponseReceived can replay both later; as an inner class
     * it shares the task's Result type.
     */
    class ServiceResult {
        private Result result;
        private ServiceError serviceError;

        ServiceResult(Result result, ServiceError serviceError) {
            this.result = result;
            this.serviceError = serviceError;
            Log.e("stacktrace",getClass().getSimpleName() + ":" + new Throwable().getStackTrace()[0].getLineNumber());
        }

        public Result getResult() {
            return result;
        }

        public ServiceError getServiceError() {
            return serviceError;
        }
    }
}
