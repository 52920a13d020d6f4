/*
 * Calls the REST backend to read the user's service list and billing language by GET and to write
 * a service state or billing language as a JSON POST. Every method follows one pattern: build a
 * relative path with UrlBuilder, open a RestConnection through restService, attach the caller's
 * token as the Authorization header, then send or read. Exceptions are logged and passed to
 * ServiceErrorUtil.handlerError instead of being thrown, so readers return null on failure, and
 * the connection is disconnected in finally. The two FromDB readers use the same paths, but read
 * through getRestFromDb and set no Authorization header.
 */
package lv.tele2.manazz.serviceimpl;

import android.util.Log;

import gumi.builders.UrlBuilder;

import lv.tele2.manazz.dto.BillingLanguage;
import lv.tele2.manazz.dto.ServiceList;
import lv.tele2.manazz.dto.ServiceState;
import lv.tele2.manazz.service.RestConnection;
import lv.tele2.manazz.service.RestService;
import lv.tele2.manazz.service.ServiceService;
import lv.tele2.manazz.util.Json;
import lv.tele2.manazz.util.ServiceErrorUtil;

public class ServiceServiceImpl implements ServiceService {

    private static final String GET_SERVICE_LIST_TAG = "getServiceList";
    private static final String CHANGE_SERVICE_STATE_TAG = "changeServiceState";
    private static final String GET_BILLING_LANGUAGE_TAG = "GetBillingLanguage";
    private static final String SET_BILLING_LANGUAGE_TAG = "SetBillingLanguage";

    /**
     * Each instance owns its own RestServiceImpl, and all six methods open connections and move
     * data through it.
     */
    private RestService restService = new RestServiceImpl();

    @Override
    public ServiceList getServiceList(String tokenType, String accessToken) {
        // Starts as null so the finally block can tell whether getConnection succeeded before it
        // disconnects.
        RestConnection connection = null;
        try {
            final UrlBuilder urlBuilder = UrlBuilder.fromString(
                    "/voiceuserservices").encodeAs("UTF-8");

            connection = restService.getConnection(
                    urlBuilder.toString(), RestService.Method.get);
            // The header value joins the two arguments with one space, so tokenType "Bearer" and
            // accessToken "abc" give "Bearer abc".
            connection.setRequestProperty("Authorization", tokenType + " " + accessToken);

            String response = restService.readResponse(connection, 29);
            // The body is logged at debug level and then mapped onto ServiceList by Json.toObject;
            // a parse failure falls into the catch just like a network failure.
            Log.d(GET_SERVICE_LIST_TAG, response);
            return Json.toObject(response, ServiceList.class);
        } catch (final Exception e) {
            Log.e(GET_SERVICE_LIST_TAG, "Error getting service list", e);
            ServiceErrorUtil.handlerError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only when the try block threw, so callers must treat null as a failure that
        // handlerError has already reported.
        return null;
    }

    @Override
    public void changeServiceState(String tokenType, String accessToken, ServiceState serviceState) {
        RestConnection connection = null;
        try {
            final UrlBuilder urlBuilder = UrlBuilder.fromString(
                    "/userservices").encodeAs("UTF-8");

            connection = restService.getConnection(urlBuilder.toString(), RestService.Method.post);
            connection.setRequestProperty("Authorization", tokenType + " " + accessToken);
            // The ServiceState is serialized to JSON and written as the POST body before the
            // response is checked; the method returns nothing, so callers learn of an error only
            // through handlerError.
            restService.sendData(connection, Json.fromObject(serviceState));

            // An exception thrown while checking the response is caught below and reported the
            // same way as a send failure.
            ServiceErrorUtil.validateServerResponse(connection);
        } catch (final Exception e) {
            Log.e(CHANGE_SERVICE_STATE_TAG, "Error changing service state", e);
            ServiceErrorUtil.handlerError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public BillingLanguage getBillingLanguage(String tokenType, String accessToken) {
        RestConnection connection = null;
        try {
            final UrlBuilder urlBuilder = UrlBuilder.fromString(
                    "/getbillinglanguage").encodeAs("UTF-8");

            connection = restService.getConnection(
                    urlBuilder.toString(), RestService.Method.get);
            connection.setRequestProperty("Authorization", tokenType + " " + accessToken);

            String response = restService.readResponse(connection, 29);
            Log.d(GET_BILLING_LANGUAGE_TAG, response);
            return Json.toObject(response, BillingLanguage.class);
        } catch (final Exception e) {
            Log.e(GET_BILLING_LANGUAGE_TAG, "Error getting billing language", e);
            ServiceErrorUtil.handlerError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    public void setBillingLanguage(String tokenType, String accessToken, BillingLanguage billingLanguage) {
        RestConnection connection = null;
        try {
            final UrlBuilder urlBuilder = UrlBuilder.fromString(
                    "/setbillinglanguage").encodeAs("UTF-8");

            connection = restService.getConnection(urlBuilder.toString(), RestService.Method.post);
            connection.setRequestProperty("Authorization", tokenType + " " + accessToken);
            // Same flow as changeServiceState, with the BillingLanguage serialized as the JSON
            // body.
            restService.sendData(connection, Json.fromObject(billingLanguage));

            ServiceErrorUtil.validateServerResponse(connection);
        } catch (final Exception e) {
            Log.e(SET_BILLING_LANGUAGE_TAG, "Error setting billing language", e);
            ServiceErrorUtil.handlerError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public ServiceList getServiceListFromDB() {
        RestConnection connection = null;
        try {
            final UrlBuilder urlBuilder = UrlBuilder.fromString(
                    "/voiceuserservices").encodeAs("UTF-8");

            connection = restService.getConnection(
                    urlBuilder.toString(), RestService.Method.get);

            // Unlike getServiceList, no Authorization header is attached, and the body comes from
            // getRestFromDb with false rather than from readResponse.
            String response = restService.getRestFromDb(connection, false);
            Log.d(GET_SERVICE_LIST_TAG, response);
            return Json.toObject(response, ServiceList.class);
        } catch (final Exception e) {
            Log.e(GET_SERVICE_LIST_TAG, "Error getting service list", e);
            ServiceErrorUtil.handlerError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    public BillingLanguage getBillingLanguageFromDB() {
        RestConnection connection = null;
        try {
            final UrlBuilder urlBuilder = UrlBuilder.fromString(
                    "/getbillinglanguage").encodeAs("UTF-8");

            connection = restService.getConnection(
                    urlBuilder.toString(), RestService.Method.get);

            String response = restService.getRestFromDb(connection, false);
            // This reader logs under its own "infoFromDB" tag rather than
            // GET_BILLING_LANGUAGE_TAG.
            Log.d("infoFromDB", response);
            return Json.toObject(response, BillingLanguage.class);
        } catch (final Exception e) {
            Log.e("infoFromDB", "Error getting billing language", e);
            ServiceErrorUtil.handlerError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
