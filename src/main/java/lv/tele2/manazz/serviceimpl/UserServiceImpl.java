/*
 * Wraps the user and registration endpoints of the REST backend: token requests, lookup of the
 * user by IP, registration steps, temporary passwords, and profile data and language. Calls that
 * take tokenType and accessToken use the caller's token. getUserByIp, the registration calls and
 * sendTempPassword use an application token from authenticateApplication, which is cached in the
 * authResponse field and renewed through authenticateUser when missing or expired. Token requests
 * post form parameters to /Auth and stamp the result with its arrival time, which the expiry check
 * reads. Exceptions are logged and passed to ServiceErrorUtil.handlerError rather than thrown.
 */
package lv.tele2.manazz.serviceimpl;

import android.util.Log;

import gumi.builders.UrlBuilder;

import java.util.Date;

import lv.tele2.manazz.dto.AuthRequest;
import lv.tele2.manazz.dto.AuthResponse;
import lv.tele2.manazz.dto.GetUserByIp;
import lv.tele2.manazz.dto.GetUserProfileData;
import lv.tele2.manazz.dto.RefreshTokenRequest;
import lv.tele2.manazz.dto.RefreshTokenResponse;
import lv.tele2.manazz.dto.SaveUserData;
import lv.tele2.manazz.dto.SaveUserLanguage;
import lv.tele2.manazz.dto.SendTempPassword;
import lv.tele2.manazz.dto.StartRegistration;
import lv.tele2.manazz.dto.ValidateTempPassword;
import lv.tele2.manazz.service.RestConnection;
import lv.tele2.manazz.service.RestService;
import lv.tele2.manazz.service.ServiceConfig;
import lv.tele2.manazz.service.UserService;
import lv.tele2.manazz.util.DateUtil;
import lv.tele2.manazz.util.EnumHelper;
import lv.tele2.manazz.util.Json;
import lv.tele2.manazz.util.ServiceErrorUtil;

public class UserServiceImpl implements UserService {

    private static final String SEND_TEMP_PASSWORD_TAG = "sendTempPassword";
    private static final String VALIDATE_TEMP_PASSWORD_TAG = "validateTempPassword";
    private static final String SAVE_USER_PROFILE_DATA_TAG = "saveUserProfileData";
    private static final String START_REGISTRATION_TAG = "startRegistration";
    private static final String GET_USER_BY_IP_TAG = "getUserByIp";
    private static final String REFRESH_ACCESS_TOKEN_TAG = "refreshAccessToken";
    private static final String AUTHENTICATE_USER_TAG = "authenticateUser";

    /**
     * One RestServiceImpl per instance, shared by every request method here.
     */
    private RestService restService = new RestServiceImpl();
    /**
     * Cached application token shared by all calls on this instance. It is null until the first
     * authenticateApplication call and is set back to null when re-authentication fails.
     */
    private AuthResponse authResponse;

    @Override
    public GetUserByIp getUserByIp() {
        RestConnection connection = null;
        try {
            // The local variable shadows the cached field and holds whatever
            // authenticateApplication returned; if that is null, building the header below throws
            // and the catch reports it.
            AuthResponse authResponse = authenticateApplication();

            final UrlBuilder urlBuilder = UrlBuilder.fromString(
                    "/getuserbyip").encodeAs("UTF-8");

            connection = restService.getConnection(
                    urlBuilder.toString(), RestService.Method.get);
            connection.setRequestProperty("Authorization",
                    authResponse.getTokenType() + " " + authResponse.getAccessToken());

            String response = restService.readResponse(connection);
            Log.d(GET_USER_BY_IP_TAG, response);
            return Json.toObject(response, GetUserByIp.class);
        } catch (final Exception e) {
            Log.e(GET_USER_BY_IP_TAG, "Error receiving user by ip");
            ServiceErrorUtil.handlerError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Failure yields an empty GetUserByIp instead of null, so callers get a non-null object
        // even when the lookup failed.
        return new GetUserByIp();
    }

    /**
     * Requests a new token with the client-credentials grant and the msisdnbyip, registration and
     * temporarypassword scopes. A token counts as expired when DateUtil.isExpiredData says so for
     * its received time and its expiresIn divided by 60. Integer division applies, so an expiresIn
     * of 3600 is passed as 60 and one of 90 as 1.
     */
    private AuthResponse authenticateApplication() {
        // Reuse the cached application token while it is valid, otherwise
        // authenticate again with client credentials
        if (authResponse == null ||
                DateUtil.isExpiredData(authResponse.getReceivedResponse(),
                        authResponse.getExpiresIn() / 60)) {

            AuthRequest authRequest = new AuthRequest();
            authRequest.setGrantType(ServiceConfig.GrantType.clientCredentials.getValue());
            authRequest.setScope(EnumHelper.toString(new ServiceConfig.ServiceScope[]
                    {ServiceConfig.ServiceScope.msisdnbyip,
                            ServiceConfig.ServiceScope.registration,
                            ServiceConfig.ServiceScope.temporarypassword}));
            authRequest.setAuthByIp(false);
            // The result replaces the cache even when it is null, so a failed attempt is retried
            // on the next call.
            authResponse = authenticateUser(authRequest);
        }

        return authResponse;
    }

    @Override
    public void startRegistration(StartRegistration startRegistration) {
        // The token is fetched before the try, but a null token only fails when the header is
        // built inside it, so that error is still reported through handlerError.
        AuthResponse authResponse = authenticateApplication();
        RestConnection connection = null;
        try {
            final UrlBuilder urlBuilder = UrlBuilder.fromString(
                    "/registeruser/startregistration").encodeAs("UTF-8");

            connection = restService.getConnection(urlBuilder.toString(), RestService.Method.post);
            connection.setRequestProperty("Authorization",
                    authResponse.getTokenType() + " " + authResponse.getAccessToken());
            // The registration data is serialized to JSON as the POST body.
            restService.sendData(connection, Json.fromObject(startRegistration));

            ServiceErrorUtil.validateServerResponse(connection);
        } catch (final Exception e) {
            Log.e(START_REGISTRATION_TAG, "Error starting registration");
            ServiceErrorUtil.handlerError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void validateTempPassword(ValidateTempPassword validateTempPassword) {
        AuthResponse authResponse = authenticateApplication();
        RestConnection connection = null;
        try {
            final UrlBuilder urlBuilder = UrlBuilder.fromString(
                    "/registeruser/validatesmspassword").encodeAs("UTF-8");

            connection = restService.getConnection(urlBuilder.toString(), RestService.Method.post);
            connection.setRequestProperty("Authorization",
                    authResponse.getTokenType() + " " + authResponse.getAccessToken());
            // Posts the temporary password as JSON under the application token, then checks the
            // response.
            restService.sendData(connection, Json.fromObject(validateTempPassword));

            ServiceErrorUtil.validateServerResponse(connection);
        } catch (final Exception e) {
            Log.e(VALIDATE_TEMP_PASSWORD_TAG, "Error validating temporary password");
            ServiceErrorUtil.handlerError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void saveUserProfileData(String tokenType, String accessToken, SaveUserData saveUserData) {
        RestConnection connection = null;
        try {
            final UrlBuilder urlBuilder = UrlBuilder.fromString(
                    "/saveuserdata").encodeAs("UTF-8");

            connection = restService.getConnection(urlBuilder.toString(), RestService.Method.post);
            // Uses the caller's user token rather than the cached application token.
            connection.setRequestProperty("Authorization", tokenType + " " + accessToken);
            restService.sendData(connection, Json.fromObject(saveUserData));

            ServiceErrorUtil.validateServerResponse(connection);
        } catch (final Exception e) {
            Log.e(SAVE_USER_PROFILE_DATA_TAG, "Error saving user profile data");
            ServiceErrorUtil.handlerError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void startRegistrationByIp() {
        AuthResponse authResponse = authenticateApplication();
        RestConnection connection = null;
        try {
            final UrlBuilder urlBuilder = UrlBuilder.fromString(
                    "/startregistrationbyip").encodeAs("UTF-8");

            connection = restService.getConnection(urlBuilder.toString(), RestService.Method.post);
            connection.setRequestProperty("Authorization",
                    authResponse.getTokenType() + " " + authResponse.getAccessToken());

            // No body is written; this POST carries only the Authorization header before the
            // response is checked.
            ServiceErrorUtil.validateServerResponse(connection);
        } catch (final Exception e) {
            Log.e("startRegistrationByIp", "Error registering user by ip");
            ServiceErrorUtil.handlerError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public GetUserProfileData getUserProfileData(String tokenType, String accessToken) {
        RestConnection connection = null;
        try {
            final UrlBuilder urlBuilder = UrlBuilder.fromString(
                    "/getuserprofiledata").encodeAs("UTF-8");

            connection = restService.getConnection(
                    urlBuilder.toString(), RestService.Method.get);
            connection.setRequestProperty("Authorization", tokenType + " " + accessToken);

            // Read with the caller's token; the parsed profile is returned, or null after any
            // failure.
            String response = restService.readResponse(connection);
            Log.d("getUserProfileData", response);
            return Json.toObject(response, GetUserProfileData.class);
        } catch (final Exception e) {
            Log.e("getUserProfileData", "Error receiving user profile data");
            ServiceErrorUtil.handlerError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Requests a token from /Auth with a form-encoded body and returns it parsed, or null after
     * any failure.
     */
    @Override
    public AuthResponse authenticateUser(AuthRequest authRequest) {
        RestConnection connection = null;
        try {
            final UrlBuilder urlBuilder = UrlBuilder.fromString(
                    "/Auth").encodeAs("UTF-8");

            // The content type is set to form encoding because the body written below is made of
            // URL parameters, not JSON.
            connection = restService.getConnection(urlBuilder.toString(), RestService.Method.post,
                    "application/x-www-form-urlencoded; charset=utf-8");

            UrlBuilder queryParametersBuilder = UrlBuilder.empty().encodeAs("UTF-8");
            // A request without a grant type is treated as a password login and asks for every
            // ServiceScope value via EnumHelper.toString(ServiceScope.class). Otherwise the
            // request's own grant type and scope are sent, as authenticateApplication does with
            // client credentials.
            if (authRequest.getGrantType() == null) {
                queryParametersBuilder = queryParametersBuilder.addParameter(
                        AuthRequest.Column.grantType.getName(), ServiceConfig.GrantType.password.getValue());

                queryParametersBuilder = queryParametersBuilder.addParameter(
                        AuthRequest.Column.scope.getName(), lv.tele2.manazz.util.EnumHelper.toString(
                                ServiceConfig.ServiceScope.class));
            } else {
                queryParametersBuilder = queryParametersBuilder.addParameter(
                        AuthRequest.Column.grantType.getName(), authRequest.getGrantType());
                queryParametersBuilder = queryParametersBuilder.addParameter(
                        AuthRequest.Column.scope.getName(), authRequest.getScope());
            }
            // The client identifier and secret from ServiceConfig go into every token request,
            // together with the username, password, the authByIp flag and a fixed versionNo of
            // "1.1.0".
            queryParametersBuilder = queryParametersBuilder.addParameter(
                    AuthRequest.Column.clientId.getName(), ServiceConfig.CLIENT_IDENTIFIER);
            queryParametersBuilder = queryParametersBuilder.addParameter(
                    AuthRequest.Column.clientSecret.getName(), ServiceConfig.CLIENT_SECRET);

            queryParametersBuilder = queryParametersBuilder.addParameter(
                    AuthRequest.Column.username.getName(), authRequest.getUsername());
            queryParametersBuilder = queryParametersBuilder.addParameter(
                    AuthRequest.Column.password.getName(), authRequest.getPassword());

            queryParametersBuilder = queryParametersBuilder.addParameter(
                    AuthRequest.Column.authByIp.getName(), authRequest.getAuthByIp());
            queryParametersBuilder = queryParametersBuilder.addParameter(
                    AuthRequest.Column.versionNo.getName(), "1.1.0");

            // The collected parameters are written as the POST body via queryParameters().
            restService.sendData(connection, queryParametersBuilder.queryParameters());

            String response = restService.readResponse(connection);
            // The timestamp is taken after the response has been read and is stored on the result,
            // so expiry checks measure from receipt rather than from sending.
            Date currentDate = new Date();

            AuthResponse authResponse = Json.toObject(response, AuthResponse.class);
            authResponse.setReceivedResponse(currentDate);
            return authResponse;
        } catch (final Exception e) {
            Log.e(AUTHENTICATE_USER_TAG, "Error authenticating user");

            // A ServiceError whose message is "Auth.WebApi.AutologinDisabled" is logged but not
            // passed to handlerError. Every other failure is passed on, including a ServiceError
            // with a null message.
            if (e instanceof ServiceError) {
                if (((ServiceError) e).getErrorMessage() != null &&
                        ((ServiceError) e).getErrorMessage().equals("Auth.WebApi.AutologinDisabled")) {
                    // Do not show error about disabled auto-login
                } else {
                    ServiceErrorUtil.handlerError(e);
                }
            } else {
                ServiceErrorUtil.handlerError(e);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Returned on every failure, including the silenced auto-login case.
        return null;
    }

    @Override
    public RefreshTokenResponse refreshAccessToken(String refreshToken) {
        RestConnection connection = null;
        try {
            final UrlBuilder urlBuilder = UrlBuilder.fromString(
                    "/Auth").encodeAs("UTF-8");

            connection = restService.getConnection(urlBuilder.toString(), RestService.Method.post,
                    "application/x-www-form-urlencoded; charset=utf-8");

            // Refresh uses the same /Auth endpoint and form encoding as authenticateUser. It sends
            // grant type "refresh_token" with the given token and the client credentials, but no
            // scope, username or version.
            UrlBuilder queryParametersBuilder = UrlBuilder.empty().encodeAs("UTF-8");
            queryParametersBuilder = queryParametersBuilder.addParameter(RefreshTokenRequest.Column.
                    refreshToken.getName(), refreshToken);
            queryParametersBuilder = queryParametersBuilder.addParameter(
                    RefreshTokenRequest.Column.grantType.getName(), "refresh_token");
            queryParametersBuilder = queryParametersBuilder.addParameter(
                    RefreshTokenRequest.Column.clientId.getName(), ServiceConfig.CLIENT_IDENTIFIER);
            queryParametersBuilder = queryParametersBuilder.addParameter(
                    RefreshTokenRequest.Column.clientSecret.getName(), ServiceConfig.CLIENT_SECRET);

            // Logs the request properties set so far, at error level, before the body is written.
            Log.e("RESTful", "headers" + connection.getRequestProperties());

            restService.sendData(connection, queryParametersBuilder.queryParameters());

            String response = restService.readResponse(connection);
            // Stamped with the receipt time, like the result of authenticateUser.
            Date currentDate = new Date();

            RefreshTokenResponse refreshTokenResponse = Json.toObject(
                    response, RefreshTokenResponse.class);
            refreshTokenResponse.setReceivedResponse(currentDate);
            return refreshTokenResponse;
        } catch (final Exception e) {
            Log.e(REFRESH_ACCESS_TOKEN_TAG, "Error refreshing access token");
            Log.e("RESTful", "queryParameters : " + REFRESH_ACCESS_TOKEN_TAG);
            ServiceErrorUtil.handlerError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after the catch has reported the failure; callers get null instead of a
        // token.
        return null;
    }

    @Override
    public void sendTempPassword(SendTempPassword sendTempPassword) {
        // Uses the cached application token, fetched or renewed before the request is built.
        AuthResponse authResponse = authenticateApplication();
        RestConnection connection = null;
        try {
            final UrlBuilder urlBuilder = UrlBuilder.fromString(
                    "/sendtemppassword").encodeAs("UTF-8");

            connection = restService.getConnection(urlBuilder.toString(), RestService.Method.post);
            connection.setRequestProperty("Authorization",
                    authResponse.getTokenType() + " " + authResponse.getAccessToken());
            restService.sendData(connection, Json.fromObject(sendTempPassword));

            ServiceErrorUtil.validateServerResponse(connection);
        } catch (final Exception e) {
            Log.e(SEND_TEMP_PASSWORD_TAG, "Error sending temporary password");
            ServiceErrorUtil.handlerError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void saveUserLanguage(String tokenType, String accessToken, SaveUserLanguage saveUserLanguage) {
        RestConnection connection = null;
        try {
            final UrlBuilder urlBuilder = UrlBuilder.fromString(
                    "/applanguage").encodeAs("UTF-8");

            connection = restService.getConnection(urlBuilder.toString(), RestService.Method.post);
            connection.setRequestProperty("Authorization", tokenType + " " + accessToken);
            // The language choice is posted as JSON under the caller's token, then the response is
            // checked.
            restService.sendData(connection, Json.fromObject(saveUserLanguage));

            ServiceErrorUtil.validateServerResponse(connection);
        } catch (final Exception e) {
            Log.e(SEND_TEMP_PASSWORD_TAG, "Error sending temporary password");
            ServiceErrorUtil.handlerError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
