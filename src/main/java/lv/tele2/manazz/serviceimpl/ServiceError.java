package lv.tele2.manazz.serviceimpl;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Failure of a service call. Read from the error body of a REST answer (status 400 or more):
 * {"error": OAuth-style error code, "error_description": text to show, "MessageKey": key of an
 * application text}; all optional.
 */
public class ServiceError extends RuntimeException {

    /**
     * Integer, so it stays null when no HTTP status was set, as when wrapping an exception.
     */
    private Integer statusCode;
    private String response;
    /**
     * Set by the app, not read from a JSON key of its own.
     */
    private String errorType;

    @JsonProperty("error")
    private String error;

    @JsonProperty("error_description")
    private String errorMessage;

    @JsonProperty("MessageKey")
    private String messageKey;

    public ServiceError() {
    }

    /**
     * Wraps a lower-level failure; the status and the JSON fields stay null.
     */
    public ServiceError(Exception e) {
        super(e);
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    /**
     * The OAuth-style code; isTokenExpired compares it.
     */
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * errorMessage and messageKey have no setters; only the annotated fields are filled from the
     * JSON.
     */
    public String getMessageKey() {
        return messageKey;
    }

    /**
     * True when the server refused an expired access token (OAuth error "invalid_token"); wrong
     * credentials come as other codes.
     */
    public boolean isTokenExpired() {
        return "invalid_token".equals(error);
    }

    /**
     * The text to show: the server's text, else the error type set by the app.
     */
    @Override
    public String getMessage() {
        return errorMessage != null ? errorMessage : errorType;
    }
}
