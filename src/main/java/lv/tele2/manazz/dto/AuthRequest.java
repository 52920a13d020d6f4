package lv.tele2.manazz.dto;

/**
 * Login request; sent as an urlencoded form whose parameter names Column gives.
 */
public class AuthRequest {

    public enum Column {
        grantType("grant_type"),
        scope,
        clientId("client_id"),
        clientSecret("client_secret"),
        username,
        password,
        authByIp,
        versionNo
        ;

        private String name;

        /**
         * Constants declared without an argument use their own enum name.
         */
        Column() {
            this.name = name();
        }

        Column(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private String grantType;
    private String scope;
    private String username;
    private String password;
    private boolean authByIp;

    public String getGrantType() {
        return grantType;
    }

    public void setGrantType(String grantType) {
        this.grantType = grantType;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean getAuthByIp() {
        return authByIp;
    }

    public void setAuthByIp(boolean authByIp) {
        this.authByIp = authByIp;
    }
}
