/*
 * Declares the calls on the user's services and billing language; the live ones take the caller's
 * token type and access token, and the two FromDB reads take none.
 */
package lv.tele2.manazz.service;

import lv.tele2.manazz.dto.BillingLanguage;
import lv.tele2.manazz.dto.ServiceList;
import lv.tele2.manazz.dto.ServiceState;

/**
 * User's services and billing language.
 */
public interface ServiceService {

    ServiceList getServiceList(String tokenType, String accessToken);

    void changeServiceState(String tokenType, String accessToken, ServiceState serviceState);

    BillingLanguage getBillingLanguage(String tokenType, String accessToken);

    void setBillingLanguage(String tokenType, String accessToken, BillingLanguage billingLanguage);

    ServiceList getServiceListFromDB();

    BillingLanguage getBillingLanguageFromDB();
}
