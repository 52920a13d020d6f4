/*
 * Handles push notification work in a background IntentService, chosen by the KEY_ACTION extra:
 * create, delete, expire or weekly reminder. Create parses the pushed extras, clears cached data
 * on the server side, stores the notification, posts it to the status bar and sets an alarm for
 * its validUntil time. That alarm and the user's swipe come back as broadcasts, which GCMExpires
 * and GCMDismiss forward here as expire and delete. Each store or delete change is announced with
 * an app broadcast.
 */
package lv.tele2.manazz.gcm;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import lv.tele2.manazz.MainActivity;
import lv.tele2.manazz.ManaZZApplication;
import lv.tele2.manazz.R;
import lv.tele2.manazz.authorization.LocalAccountManager;
import lv.tele2.manazz.daoimpl.NotificationDaoImpl;
import lv.tele2.manazz.domain.Notification;
import lv.tele2.manazz.dto.GetUserProfileData;
import lv.tele2.manazz.servicehelper.BalanceServiceHelper;
import lv.tele2.manazz.servicehelper.MessageServiceHelper;
import lv.tele2.manazz.servicehelper.PricePlanServiceHelper;
import lv.tele2.manazz.servicehelper.ServiceCallback;
import lv.tele2.manazz.servicehelper.ServiceServiceHelper;
import lv.tele2.manazz.servicehelper.UserServiceHelper;
import lv.tele2.manazz.serviceimpl.ServiceError;

public class GCMExecutorService extends IntentService {

	public static final int ACTION_CREATE = 0;
	public static final int ACTION_DELETE = 1;
	public static final int ACTION_EXPIRE = 2;
	public static final int ACTION_REMINDER = 3;
	public static final String KEY_ACTION = "lv.tele2.manazz.gcm.KEY_ACTION";
	public static final String NOTIFICATION_ID = "lv.tele2.manazz.gcm.NOTIFICATION_ID";
	public static final String KEY_MSISDN = "lv.tele2.manazz.gcm.KEY_MSISDN";

	public GCMExecutorService(){
		super(GCMExecutorService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A missing or unknown action reads as -1 and matches no case, so the intent is ignored.
		switch (intent.getIntExtra(KEY_ACTION, -1)) {
		case ACTION_CREATE:
			createNotification(intent);
			break;
		case ACTION_DELETE:
			deleteNotification(intent);
			break;
		case ACTION_EXPIRE:
			expireNotification(intent);
			break;
		case ACTION_REMINDER:
			reminder(intent);
			break;
		}
	}

	private void reminder(Intent intent) {
		final String msisdn = intent.getStringExtra(KEY_MSISDN);
		LocalAccountManager lam = ManaZZApplication.getAccountManager();
		// Works only if a user is saved and that account's name matches the msisdn the alarm was
		// set for.
		if (lam.isUserSaved() && msisdn.equals(lam.getAccount().name)){
			UserServiceHelper.getUserProfileData(new ServiceCallback<GetUserProfileData>() {
				@Override
				public void onResponseReceived(GetUserProfileData response, ServiceError error) {
					// Builds a reminder only when the profile has no password or an empty email.
					// It is valid for one day and always schedules the next reminder in 7 days, so
					// reminders keep coming until both are filled in.
					if (error == null && (!response.isHasPassword() || response.getEmail().isEmpty())){
						Notification notification = new Notification();
						notification.setTitle(MessageServiceHelper.getMessage(R.string.remindnotification_title));
						notification.setDescription(MessageServiceHelper.getMessage(R.string.remindnotification_description));
						notification.setGenerationTime(new Date());
						Calendar c = Calendar.getInstance();
						c.setTime(notification.getGenerationTime());
						c.add(Calendar.DAY_OF_YEAR, 1);
						notification.setValidUntil(c.getTime());
						notification.setType(Notification.Type.PricePlanChangeNotification);
						notification.setRemoteId(Notification.REMINDER_TYPE);
						save(notification);
						createReminder(GCMExecutorService.this, msisdn);
					}
				}
			});
		}
	}

	private void createNotification(Intent intent) {
		Notification notification = Notification.parse(intent.getExtras());

		switch (notification.getType()) {
		case PricePlanChangeNotification:
		case BucketChangeNotification:
			PricePlanServiceHelper.expirePricePlanList();
			ServiceServiceHelper.expireServicesInfo();
			// falls through: plan changes also invalidate the balance summary
		case LowBalanceNotification:
		case RefillNotification:
			BalanceServiceHelper.expireSummaryInfo();
			save(notification);
			showNotification(notification);
			break;
		case OfferingCancellationNotification:
			// Without a saved account, no reminder is scheduled, but the offers are still removed.
			Account account = ManaZZApplication.getAccountManager().getAccount();
			if (account != null) {
				createReminder(this, account.name);
			}
			removeOffers(notification);
			break;
		default:
			break;
		}

	}

	private void removeOffers(Notification notification) {
		try {
			NotificationDaoImpl dao = new NotificationDaoImpl();
			dao.deleteOffer(notification);
		} catch (SQLException e) {
			Log.e(GCMReceiver.class.getSimpleName(),"SQLException initiating dao",e);
		}
	}

	private void showNotification(Notification notification) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

		Intent openAppIntent = showNotification(this, notification);
		// The notification id is used as the request code, so each notification gets its own
		// content and delete PendingIntents.
		PendingIntent in = PendingIntent.getActivity(this, 
				notification.getId(), openAppIntent, 0);
		Intent cancelNotifIntent = cancelNotification(this, notification);
		PendingIntent out = PendingIntent.getBroadcast(this,
				notification.getId(), cancelNotifIntent, 0);
		
		mBuilder.setContentTitle(notification.getTitle())
				.setContentText(formatDescription(notification.getDescription().replace("\\n", " ")))
				.setSmallIcon(R.drawable.app_icon);
		mBuilder.setContentIntent(in);
		mBuilder.setAutoCancel(true);
		mBuilder.setDeleteIntent(out);
		
		// Posting with the same id replaces an existing notification with that id.
		mNotificationManager.notify(notification.getId(), mBuilder.build());
		createAutoDeleteAction(notification);
	}

	private void deleteNotification(Intent intent) {
		// A missing id reads as -1 and is passed to the DAO unchanged.
		Log.e("GCMReceiver", "deleting");
		delete(intent.getIntExtra(NOTIFICATION_ID, -1));
		sendBroadcast(new Intent("lv.tele2.manazz.ACTION_NOTIFICATION_DELETED"));
	}

	private void expireNotification(Intent intent) {
		deleteNotification(intent);
		// Unlike a swipe-dismiss, an expiry must also take the notification off the status bar.
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(intent.getIntExtra(NOTIFICATION_ID, -1));
	}

	private void createAutoDeleteAction(Notification notification) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = expireNotification(this, notification);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, notification.getId(), intent, 0);
		// RTC_WAKEUP uses wall-clock time and wakes the device when validUntil is reached.
		alarmManager.set(AlarmManager.RTC_WAKEUP, notification.getValidUntil().getTime(), pendingIntent);
	}

	private String formatDescription(String description) {
		return description.length() > 20 ? description.substring(0, 20) + "..." : description;
	}

	private void save(Notification notification) {
		try {
			new NotificationDaoImpl().save(notification);
			Log.e(GCMReceiver.class.getSimpleName(),"Saving notification");
			sendBroadcast(new Intent("lv.tele2.manazz.ACTION_NOTIFICATION_ARRIVED"));
		} catch (SQLException e) {
			Log.e(GCMReceiver.class.getSimpleName(),"SQLException initiating dao",e);
		} catch (IOException e) {
			Log.e(GCMReceiver.class.getSimpleName(),"IOException saving notification",e);
		}
	}
	
	private void delete(int id){
		try {
			new NotificationDaoImpl().delete(id);
		} catch (SQLException e) {
			Log.e(GCMReceiver.class.getSimpleName(),"SQLException initiating dao",e);
		}
	}

	/**
	 * Uses a fixed request code 0 with FLAG_UPDATE_CURRENT, so there is only ever one reminder
	 * PendingIntent. A new call updates its msisdn extra, and setting the alarm again replaces the
	 * earlier alarm; for example, a call now fires 7 days from now.
	 */
	public static void createReminder(Context context, String msisdn) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.add(Calendar.DAY_OF_YEAR, 7);
		PendingIntent intent = PendingIntent.getService(
				context, 
				0 ,
				noDataFilledNotification(context, msisdn),
				PendingIntent.FLAG_UPDATE_CURRENT);
		am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), intent);
	}
	
	public static Intent cancelNotification(Context context,
			Notification notification) {
		Intent cancelNotifIntent = new Intent("lv.tele2.manazz.gcm.ACTION_NOTIFICATION_DISMISS");
		// GCMDismiss and GCMExpires copy all extras forward, so this NOTIFICATION_ID is what
		// deleteNotification and expireNotification later read.
		cancelNotifIntent.putExtra(NOTIFICATION_ID, notification.getId());
		return cancelNotifIntent;
	}
	
	public static Intent showNotification(Context context,
			Notification notification){
		Intent openAppIntent = new Intent(context, MainActivity.class);
		openAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		openAppIntent.setAction("lv.tele2.manazz.ACTION_SHOW_NOTIFICATIONS");
		return openAppIntent;
	}
	
	public static Intent expireNotification(Context context,
			Notification notification) {
		Intent expireIntent = new Intent("lv.tele2.manazz.gcm.ACTION_NOTIFICATION_EXPIRES");
		expireIntent.putExtra(NOTIFICATION_ID, notification.getId());
		return expireIntent;
	}
	
	public static Intent noDataFilledNotification(Context context, String msisdn) {
		Intent intent = new Intent(context, GCMExecutorService.class);
		intent.putExtra(KEY_ACTION, GCMExecutorService.ACTION_REMINDER);
		intent.putExtra(KEY_MSISDN, msisdn);
		return intent;
	}

}
