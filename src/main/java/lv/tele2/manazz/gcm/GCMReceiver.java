/*
 * Entry point for incoming push messages: it logs all extras and then either passes the message to
 * GCMExecutorService as ACTION_CREATE or, when no user is saved, unregisters the device from push.
 */
package lv.tele2.manazz.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import lv.tele2.manazz.ManaZZApplication;
import lv.tele2.manazz.dto.AuthResponse;

public class GCMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		mockPreview(context, intent);
		// With no saved user, unregister is called with an empty AuthResponse and an empty token;
		// any failure of the backend call is caught inside unregister.
		if (!ManaZZApplication.getAccountManager().isUserSaved()) {
			GCMHelper.unregister(context, new AuthResponse(), "");
		} else {
			Intent newIntent = new Intent(context,GCMExecutorService.class);
			newIntent.putExtra(GCMExecutorService.KEY_ACTION, GCMExecutorService.ACTION_CREATE);
			newIntent.putExtras(intent.getExtras());
			context.startService(newIntent);
		}
	}

	private void mockPreview(Context context, Intent intent) {
		String content = " {";
		// Builds a JSON-like text of every extra key and value just for the log; values are turned
		// into strings and are not escaped.
		for (String key : intent.getExtras().keySet()) {
			content += "\n\t\"" + key + "\": \"" + intent.getExtras().get(key)
					+ "\"";
		}
		content += "\n }";
		Log.e("GCMReceiver", "" + content);
	}
}
