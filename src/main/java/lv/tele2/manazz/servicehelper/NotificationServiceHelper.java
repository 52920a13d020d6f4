/*
 * Starts named background tasks that talk to the notification service and to the local
 * notification store, and each task reports to a ServiceCallback. Remote calls read the token type
 * and access token inside the task, so credentials are looked up when the request runs. Store
 * access opens a fresh NotificationDaoImpl per task. In three of the store-backed tasks a
 * SQLException or IOException is logged and replaced by a fallback value, an empty list or false,
 * so the callback sees no error. Loading notifications also fetches the account balance to fill
 * placeholders in refill texts.
 */
package lv.tele2.manazz.servicehelper;

import android.util.Log;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import lv.tele2.manazz.Constants;
import lv.tele2.manazz.R;
import lv.tele2.manazz.daoimpl.NotificationDaoImpl;
import lv.tele2.manazz.domain.Notification;
import lv.tele2.manazz.domain.Offer;
import lv.tele2.manazz.dto.GetAccountBalanceInfo;
import lv.tele2.manazz.dto.RespondToOffering;
import lv.tele2.manazz.dto.SendGCMToken;
import lv.tele2.manazz.serviceimpl.ServiceError;
import lv.tele2.manazz.serviceimpl.ServiceLocator;

public class NotificationServiceHelper {

    /**
     * Wraps the token in a SendGCMToken body; the task result is always null, so success shows
     * only as a callback with no error.
     */
    public static void registerGCMToken(final String gcmToken, ServiceCallback<Void> callback) {
        ServiceTaskManager.startTask("registerGCMToken", new ServiceTask<Void>(callback) {
            @Override
            protected Void doInBackground() {
                SendGCMToken request = new SendGCMToken();
                request.setGcmToken(gcmToken);
                ServiceLocator.getNotificationService().registerGCMToken(getTokenType(), getAccessToken(), request);
                return null;
            }
        });
    }

    /**
     * Sends no body, only the credentials; the callback receives a null result.
     */
    public static void subscribe(ServiceCallback<Void> callback) {
        ServiceTaskManager.startTask("subscribe", new ServiceTask<Void>(callback) {
            @Override
            protected Void doInBackground() {
                ServiceLocator.getNotificationService().subscribe(getTokenType(), getAccessToken());
                return null;
            }
        });
    }

    /**
     * Before sending, checks the locally stored offers: an offering id with no stored Offer is
     * rejected without contacting the server.
     */
    public static void respondToOffering(final String offeringId, final String offeringActionId, ServiceCallback<Void> callback) {
        ServiceTaskManager.startTask("respondToOffering", new ServiceTask<Void>(callback) {
            @Override
            protected Void doInBackground() {
                try {
                    NotificationDaoImpl notificationDao;
                    notificationDao = new NotificationDaoImpl();
                    Offer offer = notificationDao.getOffer(offeringId);
                    // A missing offer is thrown as a ServiceError whose error type carries the
                    // localized expiry text; ServiceTask's varargs doInBackground catches it, so
                    // the callback receives that error instead of a server response.
                    if (offer == null) {
                        ServiceError error = new ServiceError();
                        error.setErrorType(MessageServiceHelper.getMessage(R.string.notifications_offering_expired));
                        throw error;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                RespondToOffering request = new RespondToOffering();
                request.setOfferingId(offeringId);
                request.setOfferingActionId(offeringActionId);
                ServiceLocator.getNotificationService().respondToOffering(getTokenType(), getAccessToken(), request);
                return null;
            }
        });
    }

    /**
     * Returns every stored notification, with refill texts completed from live balance data.
     */
    public static void getNotifications(ServiceCallback<List<Notification>> callback) {
        ServiceTaskManager.startTask("getNotifications", new ServiceTask<List<Notification>>(callback) {
            @Override
            protected List<Notification> doInBackground() {
                try {
                    NotificationDaoImpl notificationDao;
                    notificationDao = new NotificationDaoImpl();
                    List<Notification> notifications = notificationDao.get();

                    for (Notification notification : notifications) {
                        // The balance service is called once per refill notification, inside the
                        // loop, so three refill entries mean three balance requests.
                        if (notification.getType() == Notification.Type.RefillNotification) {
                            try {
                                GetAccountBalanceInfo balanceInfo =
                                        ServiceLocator.getBalanceService().getAccountBalanceInfo(
                                                getTokenType(), getAccessToken());
                                // The '#' flag keeps the decimal point and two decimals in the
                                // default locale, e.g. 5.5 becomes "5.50".
                                String balance = String.format("%#.2f", balanceInfo.getBalance());

                                SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.DATETIME_FORMAT);
                                String expirationDate = dateFormat.format(balanceInfo.getExpirationDate());

                                String description = notification.getDescription();
                                // A null description becomes empty so the replace calls below
                                // cannot fail on it.
                                if (description == null) {
                                    description = "";
                                }

                                // {0} takes the balance and {1} the expiry date, e.g. "Balance {0}
                                // until {1}" with 5.5 becomes "Balance 5.50 until " followed by
                                // the formatted date.
                                description = description.replace("{0}", balance);
                                description = description.replace("{1}", expirationDate);
                                notification.setDescription(description);
                            } catch (Exception e) {
                                Log.e("NotificationFragment", "Couldn't parse additional data", e);
                            }
                        }
                    }

                    return notifications;
                }catch (SQLException e){
                    Log.e(NotificationServiceHelper.class.getSimpleName(),"SQLException initiating dao", e);
                } catch (IOException e) {
                    Log.e(NotificationServiceHelper.class.getSimpleName(),"IOException initiating dao", e);
                }
                return new ArrayList<Notification>();
            }
        });
    }

    /**
     * Reports whether the store holds any notification; store errors yield false.
     */
    public static void showNotifications(ServiceCallback<Boolean> callback) {
        ServiceTaskManager.startTask("showNotifications", new ServiceTask<Boolean>(callback) {
            @Override
            protected Boolean doInBackground() {
                try {
                    NotificationDaoImpl notificationDao;
                    notificationDao = new NotificationDaoImpl();
                    return notificationDao.isNotificationInDb();
                }catch (SQLException e){
                    Log.e(NotificationServiceHelper.class.getSimpleName(),"SQLException initiating dao", e);
                } catch (IOException e) {
                    Log.e(NotificationServiceHelper.class.getSimpleName(),"IOException initiating dao", e);
                }
                return false;
            }
        });
    }

    /**
     * Deletes one notification and returns what remains in the same task, so the caller can redraw
     * without a second load; on store errors the result is an empty list.
     */
    public static void deleteNotification(final int notificationId, ServiceCallback<List<Notification>> callback) {
        ServiceTaskManager.startTask("showNotifications", new ServiceTask<List<Notification>>(callback) {
            @Override
            protected List<Notification> doInBackground() {
                try {
                    NotificationDaoImpl notificationDao;
                    notificationDao = new NotificationDaoImpl();
                    notificationDao.delete(notificationId);
                    return notificationDao.get();
                }catch (SQLException e){
                    Log.e(NotificationServiceHelper.class.getSimpleName(),"SQLException initiating dao", e);
                } catch (IOException e) {
                    Log.e(NotificationServiceHelper.class.getSimpleName(),"IOException initiating dao", e);
                }
                return new ArrayList<Notification>();
            }
        });
    }

    /**
     * Clears the notification store in a task that takes no caller callback; its own callback only
     * writes a log entry, passing any error as the throwable.
     */
    public static void clean() {
        ServiceTaskManager.startTask("clean", new ServiceTask<Void>( new ServiceCallback<Void>() {
            @Override
            public void onResponseReceived(Void result, ServiceError serviceError) {
                Log.e("NotificationHelper", "notifications deleted" , serviceError );
            }
        }) {
            @Override
            protected Void doInBackground() {
                try {
                    NotificationDaoImpl notificationDao = new NotificationDaoImpl();
                    notificationDao.clean();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }
}
