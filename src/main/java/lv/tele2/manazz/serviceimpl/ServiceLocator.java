/*
 * Hands out one shared instance per service through static getters. All but the message service
 * are created when the class initialises, which for PricePlanServiceImpl also builds a
 * RestServiceImpl and its DAO. The message service is built on first request, which also runs
 * MessageServiceHelper.loadMessages. The user and balance services can be swapped with setters,
 * and later getters return the replacement.
 */
package lv.tele2.manazz.serviceimpl;

import lv.tele2.manazz.service.BalanceService;
import lv.tele2.manazz.service.MessageService;
import lv.tele2.manazz.service.NotificationService;
import lv.tele2.manazz.service.PricePlanService;
import lv.tele2.manazz.service.ServiceService;
import lv.tele2.manazz.service.UserService;
import lv.tele2.manazz.servicehelper.MessageServiceHelper;

/**
 * <p>
 * Service locator class.
 * Convenience class for retrieving all service implementations.
 * </p>
 */
public class ServiceLocator {

    private static MessageService messageService;
    private static BalanceService balanceService = new BalanceServiceImpl();
    private static UserService userService = new UserServiceImpl();
    private static PricePlanService pricePlanService = new PricePlanServiceImpl();
    private static ServiceService serviceService = new ServiceServiceImpl();
    private static NotificationService notificationService = new NotificationServiceImpl();

    public static MessageService getMessageService() {
        // Messages load only on the first call; later calls return the stored instance without
        // reloading.
        if (messageService == null) {
            messageService = new MessageServiceImpl();
            MessageServiceHelper.loadMessages();
        }
        return messageService;
    }

    public static BalanceService getBalanceService() {
        return balanceService;
    }

    public static UserService getUserService() {
        return userService;
    }

    /**
     * Replaces the instance that every later getUserService call returns; callers already holding
     * the old one keep it.
     */
    public static void setUserService(UserService userService) {
        ServiceLocator.userService = userService;
    }

    public static PricePlanService getPricePlanService() {
        return pricePlanService;
    }

    public static ServiceService getServiceService() {
        return serviceService;
    }

    public static NotificationService getNotificationService() {
        return notificationService;
    }

    public static void setBalanceService(BalanceService balanceService) {
        ServiceLocator.balanceService = balanceService;
    }
}
