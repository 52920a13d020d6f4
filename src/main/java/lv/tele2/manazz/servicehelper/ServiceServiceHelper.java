/*
 * Fetches and changes the user's services and billing language, remotely or from the stored copy,
 * through ServiceLocator's service endpoint. The remote fetch is a named task started with an
 * extra argument of 30, and the same name is the key for the expire and expiry-check calls. The
 * ExpireRest flag is read before the first call and handed to ExpireRest.expire between the
 * service list and billing language requests. Write tasks build a small request object and send it
 * with the current credentials.
 */
package lv.tele2.manazz.servicehelper;

import lv.tele2.manazz.dto.BillingLanguage;
import lv.tele2.manazz.dto.ServiceState;
import lv.tele2.manazz.dto.ServicesInfo;
import lv.tele2.manazz.service.ExpireRest;
import lv.tele2.manazz.serviceimpl.ServiceLocator;

public class ServiceServiceHelper {

    /**
     * Task key shared by the periodic fetch, expireServicesInfo and isServicesInfoExpired; all
     * three must use the same value.
     */
    private static final String getServicesInfoPeriodically = "getServicesInfoPeriodically";

    public static void getServicesInfoPeriodically(ServiceCallback<ServicesInfo> callback) {
        ServiceTaskManager.startTask(getServicesInfoPeriodically, 30, new ServiceTask<ServicesInfo>(callback) {
            @Override
            protected ServicesInfo doInBackground() {
                boolean prevExpired = ExpireRest.peekIsRestExpired();
                ServicesInfo servicesInfo = new ServicesInfo();
                servicesInfo.setServiceList(ServiceLocator.getServiceService().getServiceList(getTokenType(), getAccessToken()));
                // Sits between the two requests, so the billing language call follows
                // ExpireRest.expire with the flag value captured at the start.
                ExpireRest.expire(prevExpired);
                servicesInfo.setBillingLanguage(ServiceLocator.getServiceService().getBillingLanguage(getTokenType(), getAccessToken()));
                return servicesInfo;
            }
        });
    }

    public static void expireServicesInfo() {
        ServiceTaskManager.stopTask(getServicesInfoPeriodically);
    }

    public static boolean isServicesInfoExpired() {
        return ServiceTaskManager.isTaskExpired(getServicesInfoPeriodically);
    }

    /**
     * The callback gets a null result; only the presence of an error tells success from failure.
     */
    public static void changeServiceState(final int serviceId, final boolean state, ServiceCallback<Void> callback) {
        ServiceTaskManager.startTask("changeServiceState", new ServiceTask<Void>(callback) {
            @Override
            protected Void doInBackground() {
                ServiceState request = new ServiceState();
                request.setServiceId(serviceId);
                request.setServiceState(state);
                ServiceLocator.getServiceService().changeServiceState(getTokenType(), getAccessToken(), request);
                return null;
            }
        });
    }

    /**
     * On success the callback receives the language that was requested, not a value read back from
     * the server.
     */
    public static void setBillingLanguage(final BillingLanguage.Language language, ServiceCallback<BillingLanguage.Language> callback) {
        ServiceTaskManager.startTask("setBillingLanguage", new ServiceTask<BillingLanguage.Language>(callback) {
            @Override
            protected BillingLanguage.Language doInBackground() {
                BillingLanguage request = new BillingLanguage();
                request.setBillingLanguage(language);
                ServiceLocator.getServiceService().setBillingLanguage(getTokenType(), getAccessToken(), request);
                return language;
            }
        });
    }

    public static void getServicesInfoFromDB(ServiceCallback<ServicesInfo> callback) {
        // Started with the same extra argument 30 as the remote fetch, but under its own name.
        ServiceTaskManager.startTask("get service info from db", 30, new ServiceTask<ServicesInfo>(callback) {
            @Override
            protected ServicesInfo doInBackground() {
                ServicesInfo servicesInfo = new ServicesInfo();
                servicesInfo.setServiceList(ServiceLocator.getServiceService().getServiceListFromDB());
                servicesInfo.setBillingLanguage(ServiceLocator.getServiceService().getBillingLanguageFromDB());
                return servicesInfo;
            }
        });
    }
}
