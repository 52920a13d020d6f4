package lv.tele2.manazz.service;

/**
 * REST service settings.
 */
public class ServiceConfig {

    /**
     * Base URL of the REST service; request paths start with "/".
     */
    public static final String SERVER = System.getProperty("app.server", "http://localhost:8089");

    public static final String CLIENT_IDENTIFIER = "android-app";
    public static final String CLIENT_SECRET = "android-app-secret";

    /**
     * The OAuth grant_type strings differ from the constant names, so send getValue(), not name().
     */
    public enum GrantType {
        password("password"), clientCredentials("client_credentials");

        private String value;

        GrantType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Sent by name; the password grant asks for all of them.
     */
    public enum ServiceScope {
        /**
         * Renaming a constant changes the scope sent.
         */
        msisdnbyip, registration, temporarypassword
    }
}
