/*
 * Converts failures around REST calls into a thrown ServiceError, which is unchecked since neither
 * public method declares it. handlerError wraps a caught exception, and validateServerResponse
 * checks a finished connection's status and error body. Both send connectivity failures through
 * rewriteErrorType, so the error text says whether the server is unreachable or the device is
 * offline. Each new error is logged through RestUtil before it is thrown.
 */
package lv.tele2.manazz.util;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;

import lv.tele2.manazz.ManaZZApplication;
import lv.tele2.manazz.R;
import lv.tele2.manazz.service.RestConnection;
import lv.tele2.manazz.servicehelper.MessageServiceHelper;
import lv.tele2.manazz.serviceimpl.ServiceError;

public class ServiceErrorUtil {

    private static final String ERROR_TAG = "serviceError";

    /**
     * Never returns normally. An existing ServiceError is rethrown unchanged, without rewriting or
     * logging.
     */
    public static void handlerError(Exception e) {
        if (e instanceof ServiceError) {
            throw (ServiceError) e;
        }

        ServiceError serviceError = new ServiceError(e);

        /*
         * REWRITING ERROR
         */

        if (e instanceof SocketException
                || e instanceof UnknownHostException
                || e instanceof InterruptedIOException) {

            // Only socket, unknown-host and interrupted-I/O failures get the connectivity text.
            rewriteErrorType(serviceError);
        }

        RestUtil.log(serviceError);
        throw serviceError;
    }

    /**
     * Returns normally only for status codes below 400. A 404 with a JSON body throws the
     * ServiceError parsed from that body, carrying 404 and the raw text. A body Jackson cannot
     * parse or map yields a ServiceError wrapping that exception, with the same status and text.
     */
    public static void validateServerResponse(RestConnection connection) {
        if (!connection.getDoOutput()) {
            RestUtil.log(connection);
        }

        ServiceError serviceError = null;
        try {
            int responseCode;
            try {
                responseCode = connection.getResponseCode();
            } catch (IOException e) {
                // A failed first read is retried once. A 401 from the retry lets processing
                // continue, and any other code rethrows the first exception. A retry that itself
                // fails goes to the outer catch.
                Log.w(ServiceErrorUtil.class.getSimpleName(), "connection.getResponseCode()", e);
                responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw e;
                }
            }
            if (responseCode >= 400) {
                String response = null;
                try {
                    Log.e(ERROR_TAG, "Trying to read from error stream due to response code: " + responseCode);
                    response = IOUtil.toString(connection.getErrorStream());
                    Log.e(ERROR_TAG, response);
                    serviceError = Json.toObject(response, ServiceError.class);
                } catch (JsonParseException ex) {
                    serviceError = new ServiceError(ex);
                } catch (JsonMappingException ex) {
                    serviceError = new ServiceError(ex);
                }
                serviceError.setStatusCode(responseCode);
                serviceError.setResponse(response);
            } else {
                RestUtil.logStatus(responseCode);
            }
        } catch (Exception ex) {
            // Anything else, including a failed read of the error stream, is treated as a
            // connectivity problem.
            Log.e(ERROR_TAG, "Connection problem", ex);
            serviceError = new ServiceError(ex);

            /*
             * REWRITING ERROR
             */
            rewriteErrorType(serviceError);
        }

        if (serviceError != null) {
            RestUtil.log(serviceError);
            throw serviceError;
        }
    }

    /**
     * Sets both errorType and error to the same text, chosen by ManaZZApplication.isOnline.
     */
    private static void rewriteErrorType(ServiceError serviceError) {
        if (ManaZZApplication.isOnline()) {
            serviceError.setErrorType(MessageServiceHelper.getMessage(R.string.servernotreachable_errmsg));
            serviceError.setError(MessageServiceHelper.getMessage(R.string.servernotreachable_errmsg));
        } else {
            serviceError.setErrorType(MessageServiceHelper.getMessage(R.string.netadapteroff_errmsg));
            serviceError.setError(MessageServiceHelper.getMessage(R.string.netadapteroff_errmsg));
        }
    }

    /**
     * An explicit message wins; otherwise the message key is looked up.
     */
    public static String getMessage(ServiceError serviceError) {
        if (serviceError.getMessage() != null) {
            return serviceError.getMessage();
        }
        return MessageServiceHelper.getMessage(serviceError.getMessageKey());
    }

}
