package lv.tele2.manazz.servicehelper;

import lv.tele2.manazz.serviceimpl.ServiceError;

/**
 * Result delivery contract for every ServiceTask started by these helpers.
 */
public interface ServiceCallback<T> {

    /**
     * onResponseReceived method is called after response from web service has been processed.
     *
     * If request was successful, serviceError will be null.
     * If error occurred, result will be null, and serviceError will be not null.
     */
    void onResponseReceived(T result, ServiceError serviceError);
}
