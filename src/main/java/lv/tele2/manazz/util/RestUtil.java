/*
 * Writes REST traffic to the Android log under the RESTful tag and builds a one-line request
 * summary. The error logger prints, at error level, only those of the status code, response body
 * and cause that are non-null. The connection, sent-body, status and received-body loggers use
 * debug level. formatRequest joins the URL and method with commas, then appends the three chosen
 * headers in a fixed order when they are present.
 */
package lv.tele2.manazz.util;

import android.util.Log;

import java.util.List;
import java.util.Map;

import lv.tele2.manazz.service.RestConnection;
import lv.tele2.manazz.serviceimpl.ServiceError;

public class RestUtil {

    private static final String REST = "RESTful";

    public static void log(ServiceError serviceError) {
        if (serviceError.getStatusCode() != null) {
            Log.e(REST, "GOT ERROR CODE  " + serviceError.getStatusCode());
        }
        if (serviceError.getResponse() != null) {
            Log.e(REST, "GOT ERROR       " + serviceError.getResponse());
        }
        if (serviceError.getCause() != null) {
            Log.e(REST, "ERROR           ", serviceError.getCause());
        }
    }

    public static void log(RestConnection connection) {
        Log.d(REST, "--------------- " + connection.getRequestMethod() + " " + connection.getURL().toString());
        Log.d(REST, "HEADER          " + connection.getRequestProperties().toString());
    }

    public static void logSent(String requestBody) {
        Log.d(REST, "SENT CONTENT    " + requestBody);
    }

    public static void logStatus(Integer responseCode) {
        Log.d(REST, "GOT STATUS CODE " + responseCode);
    }

    public static void logGot(String responseBody) {
        Log.d(REST, "GOT CONTENT     " + responseBody);
    }

    public static String formatRequest(RestConnection connection) {
        String[] headers = {"Accept-Language", "Accept", "Content-Type"};
        // For example, a GET with only Accept set yields the URL, then
        // ",GET,Accept:[application/json]", because each header value is written in the list's
        // string form.
        String request = connection.getURL().toExternalForm() + "," + connection.getRequestMethod();
        Map<String, List<String>> map = connection.getRequestProperties();
        for (String header : headers) {
            if (map.containsKey(header)) {
                request += ("," + header + ":" + map.get(header));
            }
        }
        return request;
    }
}
