/*
 * Declares the account calls. Registration, temporary passwords, login by network address and
 * authentication take no access token; refreshAccessToken takes only a refresh token, and
 * authenticateUser turns an AuthRequest into an AuthResponse. Only reading and saving the profile
 * and saving the language take the token type and access token.
 */
package lv.tele2.manazz.service;

import lv.tele2.manazz.dto.AuthRequest;
import lv.tele2.manazz.dto.AuthResponse;
import lv.tele2.manazz.dto.GetUserByIp;
import lv.tele2.manazz.dto.GetUserProfileData;
import lv.tele2.manazz.dto.RefreshTokenResponse;
import lv.tele2.manazz.dto.SaveUserData;
import lv.tele2.manazz.dto.SaveUserLanguage;
import lv.tele2.manazz.dto.SendTempPassword;
import lv.tele2.manazz.dto.StartRegistration;
import lv.tele2.manazz.dto.ValidateTempPassword;

/**
 * Authentication, registration and user profile.
 */
public interface UserService {

    GetUserByIp getUserByIp();

    void startRegistration(StartRegistration startRegistration);

    void validateTempPassword(ValidateTempPassword validateTempPassword);

    void saveUserProfileData(String tokenType, String accessToken, SaveUserData saveUserData);

    void startRegistrationByIp();

    GetUserProfileData getUserProfileData(String tokenType, String accessToken);

    AuthResponse authenticateUser(AuthRequest authRequest);

    RefreshTokenResponse refreshAccessToken(String refreshToken);

    void sendTempPassword(SendTempPassword sendTempPassword);

    void saveUserLanguage(String tokenType, String accessToken, SaveUserLanguage saveUserLanguage);
}
