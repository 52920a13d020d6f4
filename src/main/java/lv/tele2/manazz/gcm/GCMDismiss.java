/*
 * Turns a notification-dismiss broadcast into an ACTION_DELETE request to GCMExecutorService,
 * copying over all extras so the notification id reaches the delete step.
 */
package lv.tele2.manazz.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMDismiss extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent newIntent = new Intent(context, GCMExecutorService.class);
		newIntent.putExtra(GCMExecutorService.KEY_ACTION, GCMExecutorService.ACTION_DELETE);
		newIntent.putExtras(intent.getExtras());
		context.startService(newIntent);
	}
}
