/*
 * Loads price plan data from the remote price plan service or from its stored copy, and sends plan
 * orders and recurring-flag changes. The remote list load runs as a named task started with an
 * extra argument of 30. That same name string is also the key for the stop and expiry queries, so
 * all three must share the constant. Between the first and later service calls, the ExpireRest
 * flag read at the start is passed to ExpireRest.expire. Remote load times are written to LogUtil
 * fields.
 */
package lv.tele2.manazz.servicehelper;

import lv.tele2.manazz.dto.ChangePricePlanRecurring;
import lv.tele2.manazz.dto.OfferedPricePlanListRequest;
import lv.tele2.manazz.dto.OfferedPricePlanListResponse;
import lv.tele2.manazz.dto.OrderPricePlanRequest;
import lv.tele2.manazz.dto.OrderPricePlanResponse;
import lv.tele2.manazz.service.ExpireRest;
import lv.tele2.manazz.serviceimpl.ServiceLocator;
import lv.tele2.manazz.util.LogUtil;

public class PricePlanServiceHelper {

    /**
     * Key under which ServiceTaskManager tracks the remote list task; expirePricePlanList and
     * isPricePlanListExpired look it up by this value.
     */
    private static final String getPricePlanListPeriodically = "getPricePlanListPeriodically";

    public static void getPricePlanList(ServiceCallback<TariffInfo> callback) {
        ServiceTaskManager.startTask(getPricePlanListPeriodically, 30, new ServiceTask<TariffInfo>(callback) {
            @Override
            protected TariffInfo doInBackground() {
                boolean prevExpired = ExpireRest.peekIsRestExpired();

                TariffInfo tariffInfo = new TariffInfo();
                // The field first holds the start time and is then overwritten with the elapsed
                // milliseconds, e.g. start 1000 and end 1250 give 250.
                LogUtil.getPricePlanList = System.currentTimeMillis();
                tariffInfo.setPricePlanInList(ServiceLocator.getPricePlanService().getPricePlanList(getTokenType(), getAccessToken()));
                LogUtil.getPricePlanList = System.currentTimeMillis() - LogUtil.getPricePlanList;

                // Runs after the plan list call and before the offered-plan calls, using the value
                // read before any call.
                ExpireRest.expire(prevExpired);

                LogUtil.getOfferedPricePlanList = System.currentTimeMillis();
                OfferedPricePlanListResponse offeredPricePlans = ServiceLocator.getPricePlanService().getOfferedPricePlanList(getTokenType(), getAccessToken(), new OfferedPricePlanListRequest());
                OfferedPricePlanListResponse postPaidOfferedPricePlans = ServiceLocator.getPricePlanService().getPostPaidOfferedPricePlanList(getTokenType(), getAccessToken(), new OfferedPricePlanListRequest());

                // Post-paid offers are merged into the regular offers only when both came back; if
                // the regular list is null, the tariff info gets null offers even when post-paid
                // offers exist.
                if (offeredPricePlans != null && postPaidOfferedPricePlans != null ) {
                    offeredPricePlans.addAll(postPaidOfferedPricePlans);
                }

                tariffInfo.setOfferedPricePlans(offeredPricePlans);
                // This timing covers both offered-plan requests.
                LogUtil.getOfferedPricePlanList = System.currentTimeMillis() - LogUtil.getOfferedPricePlanList;

                return tariffInfo;
            }
        });
    }

    /**
     * Stops the periodic task by its key.
     */
    public static void expirePricePlanList() {
        ServiceTaskManager.stopTask(getPricePlanListPeriodically);
    }

    public static boolean isPricePlanListExpired() {
        return ServiceTaskManager.isTaskExpired(getPricePlanListPeriodically);
    }

    /**
     * recurring is a Boolean and is passed through as given, null included.
     */
    public static void orderPricePlan(final int id, final Boolean recurring, ServiceCallback<OrderPricePlanResponse> callback) {
        ServiceTaskManager.startTask("orderPricePlan", new ServiceTask<OrderPricePlanResponse>(callback) {
            @Override
            protected OrderPricePlanResponse doInBackground() {
                OrderPricePlanRequest request = new OrderPricePlanRequest();
                request.setId(id);
                request.setRecurring(recurring);
                return ServiceLocator.getPricePlanService().orderPricePlan(getTokenType(), getAccessToken(), request);
            }
        });
    }

    public static void changePricePlanRecurring(final int id, final boolean recurring, ServiceCallback<Void> callback) {
        ServiceTaskManager.startTask("changePricePlanRecurring", new ServiceTask<Void>(callback) {
            @Override
            protected Void doInBackground() {
                ChangePricePlanRecurring request = new ChangePricePlanRecurring();
                request.setId(id);
                request.setRecurring(recurring);
                ServiceLocator.getPricePlanService().changePricePlanRecurring(getTokenType(), getAccessToken(), request);
                return null;
            }
        });
    }

    /**
     * Same assembly from the stored copies, with no credentials and no timing.
     */
    public static void getPricePlanListFromDB(ServiceCallback<TariffInfo> callback) {
        ServiceTaskManager.startTask("get price plan list from db", new ServiceTask<TariffInfo>(callback) {
            @Override
            protected TariffInfo doInBackground() {
                boolean prevExpired = ExpireRest.peekIsRestExpired();
                TariffInfo tariffInfo = new TariffInfo();
                tariffInfo.setPricePlanInList(ServiceLocator.getPricePlanService().getPricePlanListFromDB());
                ExpireRest.expire(prevExpired);
                tariffInfo.setOfferedPricePlans(ServiceLocator.getPricePlanService().getOfferedPricePlanListFromDB(new OfferedPricePlanListRequest()));
                return tariffInfo;
            }
        });
    }
}
