/*
 * Home-screen widget provider that shows either a message or four balance bars for money, minutes,
 * SMS and data. onUpdate only wires the tap-to-open intent and hands the real work to
 * WidgetUpdateService. That service later calls handleUpdate once per widget with a shared
 * RemoteViews, a helper and one of the three state codes. handleUpdate picks which views are
 * visible, fills bar levels through ServiceBarWidgetHelper and labels through the prepare methods,
 * then pushes the views to the widget manager.
 */
package lv.tele2.manazz.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import lv.tele2.manazz.MainActivity;
import lv.tele2.manazz.R;
import lv.tele2.manazz.dto.BalanceItem;
import lv.tele2.manazz.dto.BalanceThresholdsResponse;
import lv.tele2.manazz.servicehelper.MessageServiceHelper;
import lv.tele2.manazz.serviceimpl.ServiceError;
import lv.tele2.manazz.util.ServiceErrorUtil;

public class MainWidget extends AppWidgetProvider {
	public static final int STATE_USER_ERROR = 1;
	public static final int STATE_ERROR = 2;
	public static final int STATE_DATA = 3;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d("manazzAPP", "");

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.main_widget);

		// update app widget
		for (int widgetID : appWidgetIds) {
			// Each widget gets its own click intent, keyed by its id, before any data arrives.
			views.setOnClickPendingIntent(R.id.launchApp, getWidgetIntent(context, widgetID));

			appWidgetManager.updateAppWidget(widgetID, views);
		}

		// Fetching and drawing balances happens asynchronously in the service; this call only
		// starts it.
		WidgetUpdateService.updateWidgets(context);
	}

	@Override
	public void onEnabled(Context context) {
	}

	@Override
	public void onDisabled(Context context) {
	}

	/**
	 * Precondition: balance must be non-null when state is STATE_DATA, and so must each of its
	 * four items, since the prepare methods read getActual without a check.
	 */
	static void handleUpdate(AppWidgetManager appWidgetManager, int appWidgetId, ServiceBarWidgetHelper wh, RemoteViews views,
			BalanceThresholdsResponse balance, int state, ServiceError error) {

		String text;

		// Runs for every state, so the spinner is hidden even when state matches no case.
		views.setViewVisibility(R.id.widgetProgress, View.GONE);

		switch (state) {
			case STATE_USER_ERROR:
				views.setViewVisibility(R.id.widgetBars, View.GONE);
				views.setViewVisibility(R.id.widgetMessage, View.VISIBLE);

				text = MessageServiceHelper.getMessage(R.string.WidgetNeedToEnableAutoLogin_Label);
				views.setTextViewText(R.id.widgetMessage, text);

				break;
			case STATE_ERROR:
				views.setViewVisibility(R.id.widgetMessage, View.VISIBLE);

				text = ServiceErrorUtil.getMessage(error);
				views.setTextViewText(R.id.widgetMessage, text);

				break;
			case STATE_DATA:
				views.setViewVisibility(R.id.widgetBars, View.VISIBLE);
				views.setViewVisibility(R.id.widgetMessage, View.GONE);

				prepareMonetary(balance.getMonetary(), wh);
				prepareMinutes(balance.getCalls(), wh);
				prepareSMS(balance.getSms(), wh);
				prepareData(balance.getData(), wh);

				break;
		}

		// The click intent is set again on the shared RemoteViews so that the views being pushed
		// target this widget's id.
		views.setOnClickPendingIntent(R.id.launchApp, getWidgetIntent(wh.getContext(), appWidgetId));
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	private static void prepareMonetary(BalanceItem balance, ServiceBarWidgetHelper wh) {
		wh.setValue(ServiceBarWidgetHelper.barMonetary, balance);

		if (balance.getActual() != null) {
			wh.setText(ServiceBarWidgetHelper.barMonetary, value(format(balance.getActual()), " €"));
		} else {
			wh.setText(ServiceBarWidgetHelper.barMonetary, value("--", ""));
		}
	}

	private static void prepareMinutes(BalanceItem balance, ServiceBarWidgetHelper wh) {
		wh.setValue(ServiceBarWidgetHelper.barCalls, balance);

		if (balance.getActual() != null) {
			// The cast truncates rather than rounds, so 59.9 shows as "59 MIN".
			wh.setText(ServiceBarWidgetHelper.barCalls, value((int) balance.getActual().floatValue() + "", " MIN"));
		} else {
			wh.setText(ServiceBarWidgetHelper.barCalls, value("--", ""));
		}
	}

	private static void prepareSMS(BalanceItem balance, ServiceBarWidgetHelper wh) {
		wh.setValue(ServiceBarWidgetHelper.barSms, balance);

		if (balance.getActual() != null) {
			wh.setText(ServiceBarWidgetHelper.barSms, value((int) balance.getActual().floatValue() + "", " SMS"));
		} else {
			wh.setText(ServiceBarWidgetHelper.barSms, value("--", ""));
		}
	}

	private static void prepareData(BalanceItem balance, ServiceBarWidgetHelper wh) {
		wh.setValue(ServiceBarWidgetHelper.barData, balance);

		if (balance.getActual() != null) {
			// Values above 1024 MB switch to gigabytes: 2048 becomes "2.00 GB", while exactly 1024
			// stays "1024 MB".
			if (balance.getActual() > 1024) {
				wh.setText(ServiceBarWidgetHelper.barData, value(String.format("%#.2f", balance.getActual() / 1024), " GB"));
			} else {
				wh.setText(ServiceBarWidgetHelper.barData, value((int) balance.getActual().floatValue() + "", " MB"));
			}
		} else {
			wh.setText(ServiceBarWidgetHelper.barData, value("--", ""));
		}
	}

	public static PendingIntent getWidgetIntent(Context context, int appWidgetId) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("lv.tele2.manazz.KEY_ACTION_LOG_WIDGET", true);

		// Using the widget id as request code keeps one PendingIntent per widget, and
		// FLAG_CANCEL_CURRENT replaces any earlier one so its extras are fresh.
		return PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Builds markup such as "<span><big>-- </big></span>" for a missing value.
	 */
	private static Spanned value(String val, String dim) {
		return Html.fromHtml("<span><big>" + val + " " + dim + "</big></span>");
	}

	private static String format(float f) {
		// Uses the default locale, so 12.5 prints as "12.50" or with a comma separator, depending
		// on the device.
		return String.format("%.2f", f);
	}
}
