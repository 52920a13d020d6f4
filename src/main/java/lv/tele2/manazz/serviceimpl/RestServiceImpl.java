/*
 * Opens configured HTTP connections to the server, writes request bodies and reads responses
 * through a store kept in RestDao. getConnection sets the method and headers; callers then add
 * Authorization, optionally call sendData, then call readResponse or readObject. GET replies are
 * saved under a key built by RestUtil.formatRequest from the connection. Later GETs with the same
 * key can be answered from the store, depending on maxAgeMinutes, ExpireRest and an ExpirationDate
 * on the parsed object. The reading and sending methods first check whether the recorded
 * Authorization is "[null null]" and skip network work if so.
 */
package lv.tele2.manazz.serviceimpl;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import lv.tele2.manazz.ManaZZApplication;
import lv.tele2.manazz.dao.RestDao;
import lv.tele2.manazz.daoimpl.RestDaoImpl;
import lv.tele2.manazz.domain.Rest;
import lv.tele2.manazz.service.ExpirationDate;
import lv.tele2.manazz.service.ExpireRest;
import lv.tele2.manazz.service.RestConnection;
import lv.tele2.manazz.service.RestService;
import lv.tele2.manazz.service.ServiceConfig;
import lv.tele2.manazz.util.DateUtil;
import lv.tele2.manazz.util.IOUtil;
import lv.tele2.manazz.util.Json;
import lv.tele2.manazz.util.RestUtil;
import lv.tele2.manazz.util.ServiceErrorUtil;

/**
 * <p>
 * REST service implementation.
 * Functionality related to establishing connected to REST service and
 * working with data sent and received from there.
 * </p>
 */

public class RestServiceImpl implements RestService {

    private static final String GET_CONNECTION = "getConnection";
    /**
     * readResponse returns this in place of a body when the Authorization check trips.
     */
    public static final String SKIP_ERROR = "_o]/ji>/[=\\@oz";
    /**
     * Holds the method of the most recent getConnection call on this instance, read back by
     * getMethod.
     */
    private Method method;
    private RestDao restDao;

    public RestServiceImpl() {
        try {
            // If the DAO cannot be opened, the error goes to handlerError and restDao stays null.
            restDao = new RestDaoImpl();
        } catch (SQLException e) {
            ServiceErrorUtil.handlerError(e);
        }
    }

    @Override
    public RestConnection getConnection(String url, Method method) {
        // By default we use JSON as it is currently the only supported format
        return getConnection(url, method, "application/json; charset=utf-8", "application/json");
    }

    @Override
    public RestConnection getConnection(String url, Method method, String contentType) {
        // Passes a null accept, so no Accept header is set, unlike the two-argument form.
        return getConnection(url, method, contentType, null);
    }

    public RestConnection getConnection(String url, Method method, String contentType, String accept) {
        Log.i(GET_CONNECTION, "REST URL " + ServiceConfig.SERVER + url);
        RestConnectionImpl con = null;
        this.method = method;
        try {
            // The HTTPS branch depends only on the url argument starting with "https", not on
            // ServiceConfig.SERVER, which both helpers prepend.
            con = new RestConnectionImpl(url.startsWith("https") ? getHttpsConnection(url) : getHttpConnection(url));
            con.setRequestMethod(method.getMethod());
            if (contentType != null) {
                con.setRequestProperty("Content-Type", contentType);
            }
            if (accept != null) {
                con.setRequestProperty("Accept", accept);
            }
            String language = ManaZZApplication.getPreferences().getCurrentLanguage();
            if (language != null) {
                con.setRequestProperty("Accept-Language", language);
            }

            con.setAllowUserInteraction(true);
            con.setUseCaches(false);
            // Connection: close asks for a fresh connection per request. Caching is off, and
            // doOutput stays false until sendData switches it on for a body.
            con.setRequestProperty("Connection", "close");
            con.setDoOutput(false);
            con.setDoInput(true);

        } catch (NoSuchAlgorithmException e) {
            Log.e(GET_CONNECTION, "No such encryption algorithm", e);
        } catch (KeyManagementException e) {
            Log.e(GET_CONNECTION, "Error in key management", e);
        } catch (MalformedURLException e) {
            Log.e(GET_CONNECTION, "Incorrect URL", e);
        } catch (IOException e) {
            Log.e(GET_CONNECTION, "Error reading/writing to socket", e);
        }
        return con;
    }

    @Override
    public String readResponse(RestConnection con) throws IOException {
        return readResponse(con, null);
    }

    /**
     * A null maxAgeMinutes always reaches the server, while non-null values let a GET be served
     * from restDao when the stored entry is still within the expiry window. Every GET answered by
     * the server is saved, whether or not maxAgeMinutes was given.
     */
    @Override
    public String readResponse(RestConnection con, Integer maxAgeMinutes) throws IOException {
        String response;
        // The header list prints as "[null null]" only when the caller joined two null strings.
        // With no Authorization at all, get returns null and String.valueOf gives "null", so such
        // requests still proceed.
        if ("[null null]".equals(String.valueOf(con.getRequestProperties().get("Authorization")))) {
            Log.e("Authorization=[null null]", "sciping");
            response = SKIP_ERROR;
        } else {
            RestConnectionImpl conImpl = (RestConnectionImpl)con;
            // This string is both the lookup key below and the key the server reply is saved
            // under, so a later identical GET finds it.
            String request = RestUtil.formatRequest(conImpl);
            // Cached data is consulted only when ExpireRest reports that it has not been
            // invalidated, the method is GET, and maxAgeMinutes is non-null.
            if (!ExpireRest.isRestExpired() && RestService.Method.get.getMethod().equals(con.getRequestMethod()) && maxAgeMinutes != null) {
                try {
                    Rest restBean = restDao.get(request);
                    // A stored row younger than the window answers the call directly. An old row,
                    // no row or an SQL error falls through to the server.
                    if (restBean != null && !DateUtil.isExpiredData(restBean.getResponseReceived(), maxAgeMinutes)) {
                        response = restBean.getResponse();
                        return response;

                    }
                } catch (SQLException e) {
                    Log.e("readResponse", "Incorrect SQL query", e);
                }
            }

            // Runs before the input stream is opened, so whatever it raises stops both the read
            // and the cache save.
            ServiceErrorUtil.validateServerResponse(conImpl);
            response = IOUtil.toString(conImpl.getInputStream());
            RestUtil.logGot(response);
            if (RestService.Method.get.getMethod().equals(con.getRequestMethod())) {
                try {
                    restDao.save(request, response);
                } catch (SQLException e) {
                    Log.e("readObject", "Incorrect SQL query in saving response", e);
                }
            }
        }
        return response;
    }

    @Override
    public <T> T readObject(final RestConnection con, final Class<T> type) throws IOException {
        // Passes a null maxAgeMinutes, so the fresh-row path is skipped, but loadObject can still
        // return an object with an unexpired ExpirationDate. The network reply is saved.
        return readObject(con, null, type, true);
    }

    @Override
    public <T> T readObject(final RestConnection con, final Integer maxAgeMinutes, final Class<T> type, final boolean saveResponse) throws IOException {
        T object = null;

        if ("[null null]".equals(String.valueOf(con.getRequestProperties().get("Authorization")))) {
            Log.e("Authorization=[null null]", "sciping");
        } else {
            RestConnectionImpl conImpl = (RestConnectionImpl)con;
            object = loadObject(con, maxAgeMinutes, type);
            // Null means no usable cached object; it also results when a cached body parses to
            // null. Both cases go to the server.
            if (object == null) {
                ServiceErrorUtil.validateServerResponse(conImpl);

                String response = IOUtil.toString(conImpl.getInputStream());
                RestUtil.logGot(response);
                // An empty or null body leaves object null yet is still saved when saveResponse is
                // true, so the store can hold an empty answer.
                if (response != null && !response.isEmpty()) {
                    object = Json.toObject(response, type);
                }
                if (saveResponse) {
                    saveResponse(con, response);
                }
            }
        }
        return object;
    }

    /**
     * Returns a cached object in two cases. The first is when maxAgeMinutes is set and the entry is
     * fresh. The second is when the entry is stale but the parsed object implements ExpirationDate
     * with a date still in the future. In every other case it returns null, which makes readObject
     * fetch from the network.
     */
    private <T> T loadObject(final RestConnection con, final Integer maxAgeMinutes, final Class<T> type) throws IOException {
        T object = null;
        if ("[null null]".equals(String.valueOf(con.getRequestProperties().get("Authorization")))) {
            Log.e("Authorization=[null null]", "sciping");
        } else {
            // Unlike readResponse, the store is read even with a null maxAgeMinutes, because the
            // ExpirationDate path does not depend on it. For example, with maxAgeMinutes null and
            // a stored object whose expiration date is tomorrow, that object is returned.
            if (!ExpireRest.isRestExpired() && RestService.Method.get.getMethod().equals(con.getRequestMethod())) {
                String request = RestUtil.formatRequest(con);
                try {
                    Rest restBean = restDao.get(request);
                    if (restBean != null) {
                        // Fresh rows return at once. A stale row, or a null window, parses the
                        // body again below for the ExpirationDate test.
                        if (maxAgeMinutes != null && !DateUtil.isExpiredData(restBean.getResponseReceived(), maxAgeMinutes))
                            return Json.toObject(restBean.getResponse(), type);
                        object = Json.toObject(restBean.getResponse(), type);
                        // an outdated cached entry is still usable while its own expiration date lies ahead
                        if (object instanceof ExpirationDate
                                && ((ExpirationDate)object).getExpirationDate().after(new Date())) {
                            return object;
                        }
                    }
                } catch (SQLException e) {
                    Log.e("readObject", "Incorrect SQL query in loading response", e);
                }
            }
        }
        return null;
    }

    private void saveResponse(RestConnection con, String response) {
        // Only GET replies are kept, matching readResponse, so POST results are never replayed.
        if (RestService.Method.get.getMethod().equals(con.getRequestMethod())) {
            String request = RestUtil.formatRequest(con);
            try {
                restDao.save(request, response);
            } catch (SQLException e) {
                Log.e("readObject", "Incorrect SQL query in saving response", e);
            }
        }
    }

    /**
     * Returns an empty Rest when the method is not GET or the lookup throws, and the DAO's null
     * when no row is stored.
     */
    private Rest getResponse(RestConnection con) {
        // Reached from getRestFromDb; a non-GET request never consults the store.
        if (RestService.Method.get.getMethod().equals(con.getRequestMethod())) {
            String request = RestUtil.formatRequest(con);
            try {
                return restDao.get(request);
            } catch (SQLException e) {
                Log.e("readObject", "Incorrect SQL query in saving response", e);
            } catch (Exception e) {
                Log.e("other Exception", "", e);
            }
        }
        return new Rest();
    }

    @Override
    public void sendData(RestConnection con, String data) throws IOException {

        if ("[null null]".equals(String.valueOf(con.getRequestProperties().get("Authorization")))) {
            Log.e("Authorization=[null null]", "sciping");
            con.disconnect();
        } else {

            RestConnectionImpl conImpl = (RestConnectionImpl)con;
            // The length is counted in UTF-8 bytes, not characters: "ā" is one char but two bytes,
            // giving 2. It must equal the bytes IOUtil writes, or fixed-length streaming fails.
            conImpl.setRequestProperty("Content-Length", String.valueOf(data.getBytes("UTF-8").length));
            conImpl.setFixedLengthStreamingMode(data.getBytes("UTF-8").length);

            // Must precede getOutputStream, which HttpURLConnection refuses while doOutput is
            // false. It also updates the flag the wrapper reports.
            conImpl.setDoOutput(true);
            RestUtil.log(conImpl);
            IOUtil.toOutputStream(data, conImpl.getOutputStream());
            RestUtil.logSent(data);
        }
    }

    protected HttpURLConnection getHttpConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection)new URL(ServiceConfig.SERVER + url).openConnection();
        // Connecting and reading each give up after 15 seconds.
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setReadTimeout(15000 /* milliseconds */);
        return conn;
    }

    protected HttpURLConnection getHttpsConnection(String url) throws NoSuchAlgorithmException, KeyManagementException, MalformedURLException, IOException {
        SSLContext sc = SSLContext.getInstance("TLS");
        // Null key and trust managers make SSLContext use the platform defaults.
        // setDefaultSSLSocketFactory then applies this factory to every HttpsURLConnection opened
        // afterwards in the process, not only this one.
        sc.init(null, null, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        HttpsURLConnection urlConnection = (HttpsURLConnection)new URL(ServiceConfig.SERVER + url).openConnection();
        urlConnection.setConnectTimeout(15000 /* milliseconds */);
        urlConnection.setReadTimeout(15000 /* milliseconds */);
        return urlConnection;
    }

    @Override
    public String getRestFromDb(RestConnection con, boolean isUsage) {
        // Stays an empty string, with the last-update date untouched, when no row is stored (the
        // DAO gives null) or reading it throws.
        String json = "";
        try {
            Rest restBean = getResponse(con);
            if (isUsage) {
                // With isUsage true, the stored row's received time is copied into the temporary
                // last-update preference before the body is taken.
                ManaZZApplication.getPreferences().setTmpLastUpdateDate(restBean.getResponseReceived());
            }
            json = restBean.getResponse();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns null before any getConnection call, and otherwise the last method used by any caller
     * of this instance.
     */
    public Method getMethod() {
        return method;
    }

}
