/*
 * Wraps an HttpURLConnection, forwarding each call to it, and keeps its own record of the headers,
 * method and doOutput flag set through the wrapper. RestServiceImpl reads that record to skip
 * requests whose Authorization is "[null null]" and to decide cache use by method. It also casts
 * to this class to reach the setters and streams that the interface does not declare.
 */
package lv.tele2.manazz.serviceimpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lv.tele2.manazz.service.RestConnection;

public class RestConnectionImpl implements RestConnection {

    private HttpURLConnection con;
    /**
     * Reflects only calls made through this wrapper, not headers the platform adds. Each value
     * list's toString is what the "[null null]" check compares.
     */
    private Map<String, List<String>> requestProperties;
    private String method;
    private boolean doOutput;

    /**
     * Package-private, so instances come from RestServiceImpl.getConnection. The map starts empty
     * and method stays null until setRequestMethod.
     */
    RestConnectionImpl(HttpURLConnection con) {
        requestProperties = new HashMap<String, List<String>>();
        this.con = con;
    }

    @Override
    public void disconnect() {
        con.disconnect();
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return requestProperties;
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        con.setRequestProperty(field, newValue);

        // A fresh one-element list replaces any earlier values, so setting "Authorization" twice
        // keeps only the second value.
        List<String> values = new ArrayList<String>();
        values.add(newValue);
        requestProperties.put(field, values);
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
        con.setRequestProperty(field, newValue);

        // Appends to the existing list, so two adds of "Accept" leave a two-element list in the
        // map.
        List<String> values = requestProperties.get(field);
        if (values == null) {
            values = new ArrayList<String>();

        }
        values.add(newValue);
        requestProperties.put(field, values);
    }

    @Override
    public String getRequestMethod() {
        return method;
    }

    public void setRequestMethod(String method) throws ProtocolException {
        con.setRequestMethod(method);
        // Recorded only after the underlying call succeeds, so a rejected method name leaves the
        // previous value.
        this.method = method;
    }

    public InputStream getInputStream() throws IOException {
        return con.getInputStream();
    }

    public void setDoOutput(boolean newValue) {
        con.setDoOutput(newValue);
        doOutput = newValue;
    }

    @Override
    public boolean getDoOutput() {
        return doOutput;
    }

    public void setDoInput(boolean newValue) {
        con.setDoInput(newValue);
    }

    public void setChunkedStreamingMode(int chunkLength) {
        con.setChunkedStreamingMode(chunkLength);
    }

    public OutputStream getOutputStream() throws IOException {
        return con.getOutputStream();
    }
    
    @Override
    public InputStream getErrorStream() {
        return con.getErrorStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        return con.getResponseCode();
    }
    
    @Override
    public URL getURL() {
        return con.getURL();
    }

    public void setFixedLengthStreamingMode(int contentLength) {
        con.setFixedLengthStreamingMode(contentLength);
    }

    public void setAllowUserInteraction(boolean newValue) {
        con.setAllowUserInteraction(newValue);
    }

    public void setUseCaches(boolean newValue) {
        con.setUseCaches(newValue);
    }

}
