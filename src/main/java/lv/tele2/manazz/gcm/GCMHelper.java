/*
 * Registers the device for push messages and unregisters it, keeping the backend in step. register
 * checks the stored registration id and app version, and when they are missing or out of date it
 * gets a new token in the background and sends it to the backend. The token is stored only after
 * the backend accepts it. unregister removes the token from the backend, refreshing the access
 * token first if it has expired, and then unregisters from GCM.
 */
package lv.tele2.manazz.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import lv.tele2.manazz.ManaZZApplication;
import lv.tele2.manazz.authorization.LocalAccountManager;
import lv.tele2.manazz.dto.AuthResponse;
import lv.tele2.manazz.dto.SendGCMToken;
import lv.tele2.manazz.servicehelper.NotificationServiceHelper;
import lv.tele2.manazz.servicehelper.ServiceCallback;
import lv.tele2.manazz.serviceimpl.ServiceError;
import lv.tele2.manazz.serviceimpl.ServiceLocator;
import lv.tele2.manazz.util.DateUtil;

public class GCMHelper {

	private static final String PROPERTY_APP_VERSION = "lv.tele2.manazz.PROPERTY_APP_VERSION";
	public static final String PROPERTY_REG_ID = "lv.tele2.manazz.PROPERTY_REG_ID";
	public static final String EXTRA_MESSAGE = "lv.tele2.manazz.EXTRA_MESSAGE";

	private static String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final String TAG = GCMHelper.class.getSimpleName();
	public static final String ERROR = "Error :";

	public static void register(Context context) {
		Log.d(TAG, "register GCM");
		LocalAccountManager lam = ManaZZApplication.getAccountManager();
		String regId = lam.getGCMRegId();
		// The version is fixed in code, and a stored version that differs clears regId to force a
		// new registration.
		int currentVersion = 8;
		// An empty stored id means no registration was ever saved.
		if (!regId.isEmpty()) {
			int registeredVersion = lam.getAppVersion();
			Log.e(TAG, String.format("registeredVersion: %d, currentVersion: %d",registeredVersion, currentVersion));
			if (registeredVersion != currentVersion) {
				regId = "";
			}else{
				Log.d(TAG, "already registered");
			}
		}
		if (regId.isEmpty()) {
			registerGCMInBackground(lam, context, currentVersion);
		}
	}

	private static void registerGCMInBackground(final LocalAccountManager lam,
			final Context context, final int currentVersion) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging
							.getInstance(context);
					// gcm.register blocks on the network, which is why it runs inside the
					// AsyncTask.
					String regId = gcm.register(SENDER_ID);
					msg = "Device registered";

					Log.d(TAG, "GCM token received");
					sendRegistrationIdToBackend(lam, regId, currentVersion);

				} catch (IOException ex) {
					// On failure nothing is saved, so the next register call tries again.
					msg = ERROR + ex.getMessage();
					Log.e(TAG, msg, ex);
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.d(TAG, msg);
			}
		}.execute();
	}

	private static void sendRegistrationIdToBackend(
			final LocalAccountManager lam, final String regId,
			final int appVersion) {
		NotificationServiceHelper.registerGCMToken(regId,
				new ServiceCallback<Void>() {
					@Override
					public void onResponseReceived(Void response,
							ServiceError error) {
						if (error != null) {
							Log.e(TAG, "GCM Token NOT registered");
						} else {
							// The id and version are saved only after the backend accepts the
							// token, so a failed send leaves regId empty and the next register
							// retries.
							lam.saveGCMId(regId, appVersion);
							Log.d(TAG, "GCM Token registered");
						}
					}
				});
		// Subscribing is started right after the token request and does not wait for its result or
		// depend on it.
		NotificationServiceHelper.subscribe(new ServiceCallback<Void>() {
			@Override
			public void onResponseReceived(Void response, ServiceError error) {
				// The error passed here is null on success.
				Log.e(TAG, "Notification subscribed", error);
			}
		});
	}

	public static void unregister(final Context context,
			final AuthResponse authResponse, final String  gcmToken) {
		Log.e(TAG, "Unregistering GCM");
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					AuthResponse response = refreshTokenIfNeeded(authResponse);
					SendGCMToken sendGCMToken = new SendGCMToken();
					sendGCMToken.setGcmToken(gcmToken);
					ServiceLocator.getNotificationService()
							.unregisterGCMToken(response.getTokenType(),
									response.getAccessToken(), sendGCMToken);
				} catch (Exception e) {
					Log.e(TAG, "Couldn't unregister from ThinProxy", e);
				}
				GoogleCloudMessaging gcm = GoogleCloudMessaging
						.getInstance(context);
				try {
					gcm.unregister();
				} catch (IOException e) {
					Log.e(TAG, "Couldn't unregister from GCM", e);
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * Synchronized on the class, so callers running at the same time cannot both refresh the token
	 * at once.
	 */
	protected static synchronized AuthResponse refreshTokenIfNeeded(AuthResponse authResponse){
    	// The expiry value is divided by 60 before the check; for example, 3600 is passed as 60.
    	if(DateUtil.isExpiredData(authResponse.getReceivedResponse(),authResponse.getExpiresIn()/60)){
    		LocalAccountManager lam = ManaZZApplication.getAccountManager();
			AuthResponse response = ServiceLocator.getUserService().refreshAccessToken(authResponse.getRefreshToken());
			// The refreshed tokens are saved to the account manager before being used for the
			// call.
			lam.setUserData(response);
			return response;
    	}else{
			return authResponse;
		}
    }
}
