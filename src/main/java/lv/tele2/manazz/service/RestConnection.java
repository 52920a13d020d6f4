package lv.tele2.manazz.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * A connection to the REST service; keeps the request headers it was given.
 */
public interface RestConnection {

    void disconnect();

    /**
     * The headers set so far, readable after they were set.
     */
    Map<String, List<String>> getRequestProperties();

    void setRequestProperty(String field, String newValue);

    void addRequestProperty(String field, String newValue);

    String getRequestMethod();

    boolean getDoOutput();

    /**
     * Body of a failed answer, read when the status shows an error.
     */
    InputStream getErrorStream();

    int getResponseCode() throws IOException;

    URL getURL();
}
