/*
 * Background service that refreshes every placed instance of MainWidget. Each start posts the
 * update runnable to a handler with a 500 ms delay. When it runs, it re-reads the saved account
 * and widget ids, then either fetches balance thresholds and renders data or an error, or shows
 * the login message when no user is saved. After a fetch response it schedules itself again
 * through AlarmManager, so the data path keeps a periodic refresh going.
 */
package lv.tele2.manazz.widget;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.IOException;
import java.util.Arrays;
import java.util.GregorianCalendar;

import lv.tele2.manazz.Constants;
import lv.tele2.manazz.R;
import lv.tele2.manazz.authorization.LocalAccountManager;
import lv.tele2.manazz.dto.BalanceThresholdsResponse;
import lv.tele2.manazz.servicehelper.BalanceServiceHelper;
import lv.tele2.manazz.servicehelper.ServiceCallback;
import lv.tele2.manazz.serviceimpl.ServiceError;
import lv.tele2.manazz.util.Json;

public class WidgetUpdateService extends IntentService {
	private static final String TAG = WidgetUpdateService.class.getSimpleName();
	/**
	 * Fixed request code shared by every scheduling call, so each new alarm PendingIntent replaces
	 * the previous one instead of adding another.
	 */
	private static final int scheduleID = 963852741;
	private static AsyncTask<Void, Void, BalanceThresholdsResponse> task = null;
	private static boolean wasSuspended = false;

	/**
	 * Created when the service is constructed, so it posts to that thread's looper, which for an
	 * Android service is the main thread.
	 */
	private Handler handler = new Handler();
	private LocalAccountManager accountManager;
	private AppWidgetManager widgetManager;
	private int[] appWidgetIds;

	private Runnable update = new Runnable() {
		@Override
		public void run() {
			initVars();

			Log.d(TAG, "|-------------------:------------------- ");
			Log.d(TAG, "|    all widgets ids: " + Arrays.toString(appWidgetIds));

			// With no widgets placed, nothing is fetched and no alarm is set, so periodic refresh
			// stops until the service is started again.
			if (appWidgetIds.length > 0) {
				final RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.main_widget);
				// One RemoteViews and one helper are shared by all widgets, and handleUpdate
				// pushes the same views to each id in turn.
				final ServiceBarWidgetHelper wh = new ServiceBarWidgetHelper(getApplicationContext(), views);

				if (accountManager.isUserSaved()) {
					// get the information
					Log.d(TAG, "| auto login enabled: ");
					Log.d(TAG, "|  starting net task: ");

					BalanceServiceHelper.getBalanceThresholds(new ServiceCallback<BalanceThresholdsResponse>() {

						@Override
						public void onResponseReceived(BalanceThresholdsResponse thresholds, ServiceError error) {
							int state = MainWidget.STATE_DATA;

							if (error != null) {
								state = MainWidget.STATE_ERROR;
							} else {
								state = MainWidget.STATE_DATA;
							}

							if (error != null) {
								Log.e(TAG, "|     response error: ", error);
							} else {
								try {
									// Serialising the response is only for the log, and a failure
									// here does not stop the widgets from updating.
									Log.d(TAG, "|   response success: " + Json.fromObject(thresholds));
								} catch (IOException e) {
									Log.d(TAG, "|   response success: failed to parse");
								}
							}

							for (int id : appWidgetIds) {
								Log.d(TAG, "|    updating widget: " + id);
								MainWidget.handleUpdate(widgetManager, id, wh, views, thresholds, state, error);
							}

							int refreshRate = Constants.DEFAULT_WIDGET_REFRESH_RATE;
							if (thresholds != null && thresholds.getOtherParameters() != null) {
								refreshRate = thresholds.getOtherParameters().getWidgetRefreshRate();
							}

							// The rate is in minutes: a rate of 15 gives a wake-up 900000 ms from
							// now.
							Long nextStart = new GregorianCalendar().getTimeInMillis() + refreshRate * 60 * 1000;

							AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
							// RTC_WAKEUP fires even while the device sleeps, and the alarm
							// restarts this service, which repeats the whole cycle.
							alarmManager.set(AlarmManager.RTC_WAKEUP, nextStart,
									PendingIntent.getService(getApplicationContext(), scheduleID, getIntent(getApplicationContext()),
											PendingIntent.FLAG_CANCEL_CURRENT));

							Log.d(TAG, "|  refresh scheduled: ");
						}
					});
				} else {
					Log.d(TAG, "|auto login disabled:");
					for (int id : appWidgetIds) {
						Log.d(TAG, "|   disabling widget: " + id);

						views.setOnClickPendingIntent(R.id.launchApp, MainWidget.getWidgetIntent(getApplicationContext(), id));
						MainWidget.handleUpdate(widgetManager, id, wh, views, null, MainWidget.STATE_USER_ERROR, null);
					}
				}
			}
		}
	};

	public WidgetUpdateService() {
		super(TAG);
	}

	public static void updateWidgets(Context context) {
		context.startService(getIntent(context));
	}

	public static Intent getIntent(Context context) {
		return new Intent(context, WidgetUpdateService.class);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// run the update through the handler after a short delay
		handler.postDelayed(update, 500);
	}

	private void initVars() {
		accountManager = new LocalAccountManager(getApplicationContext());
		accountManager.reInit();

		widgetManager = AppWidgetManager.getInstance(getApplicationContext());
		appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(getPackageName(), MainWidget.class.getName()));
	}
}
