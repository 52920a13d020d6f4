/*
 * Declares the REST plumbing: a connection is opened for a URL and Method, optionally with a
 * content type, data is written to it with sendData, and the answer is read as text or mapped to a
 * given class.
 */
package lv.tele2.manazz.service;

import java.io.IOException;

/**
 * Opens connections to the REST service and reads and writes their data.
 */
public interface RestService {

    /**
     * Each constant carries its HTTP verb in upper case for use as the request method.
     */
    enum Method {
        get("GET"), post("POST");

        private String method;

        Method(String method) {
            this.method = method;
        }

        public String getMethod() {
            return method;
        }
    }

    RestConnection getConnection(String url, Method method);

    RestConnection getConnection(String url, Method method, String contentType);

    String readResponse(RestConnection con) throws IOException;

    String readResponse(RestConnection con, Integer maxAgeMinutes) throws IOException;

    <T> T readObject(RestConnection con, Class<T> type) throws IOException;

    <T> T readObject(RestConnection con, Integer maxAgeMinutes, Class<T> type, boolean saveResponse) throws IOException;

    void sendData(RestConnection con, String data) throws IOException;

    String getRestFromDb(RestConnection con, boolean isUsage);
}
