package lv.tele2.manazz.dto;

/**
 * Refresh-token request; only Column is used, to name the urlencoded form parameters.
 */
public class RefreshTokenRequest {

    public enum Column {
        refreshToken("refresh_token"),
        grantType("grant_type"),
        clientId("client_id"),
        clientSecret("client_secret")
        ;

        private String name;

        Column(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
