/*
 * Starts user-account service calls as one-shot background tasks: lookup by IP, login,
 * registration, temporary and permanent passwords, and profile and language saves. Each method
 * builds its request on the caller's thread, wraps the service call in a ServiceTask whose
 * doInBackground runs off that thread, and hands it to ServiceTaskManager under a fixed id. The
 * result or error reaches the given callback through the manager's wrappers, so it is held back
 * while tasks are paused. Because one task runs per id, calling a method again before its task
 * finishes sends no second request; the new callback is attached to the running task.
 */
package lv.tele2.manazz.servicehelper;

import android.content.Context;
import android.text.Editable;

import lv.tele2.manazz.dto.AuthRequest;
import lv.tele2.manazz.dto.AuthResponse;
import lv.tele2.manazz.dto.GetUserByIp;
import lv.tele2.manazz.dto.GetUserProfileData;
import lv.tele2.manazz.dto.SaveUserData;
import lv.tele2.manazz.dto.SaveUserLanguage;
import lv.tele2.manazz.dto.SendTempPassword;
import lv.tele2.manazz.dto.StartRegistration;
import lv.tele2.manazz.dto.UserDataHolder;
import lv.tele2.manazz.dto.ValidateTempPassword;
import lv.tele2.manazz.serviceimpl.ServiceLocator;

public class UserServiceHelper {
    private static final String ACCESS_TOKEN = "accessToken";
    private static final String TOKEN_TYPE = "tokenType";

    public static void getUserByIp(Context context, ServiceCallback<GetUserByIp> serviceCallback) {

        ServiceTask<GetUserByIp> task = new ServiceTask<GetUserByIp>(serviceCallback) {

            @Override
            protected GetUserByIp doInBackground() {
                return ServiceLocator.getUserService().getUserByIp();
            }
        };

        ServiceTaskManager.startTask("getUserByIp", task);

    }

    public static void authenticateUser(String userName, String password, ServiceCallback<AuthResponse> serviceCallback) {

        final AuthRequest authRequest = new AuthRequest();
        authRequest.setUsername(userName);
        authRequest.setPassword(password);
        // Sets authByIp to false explicitly; the by-IP variant below sets it to true and leaves
        // the name and password unset.
        authRequest.setAuthByIp(Boolean.FALSE);

        ServiceTask<AuthResponse> task = new ServiceTask<AuthResponse>(serviceCallback) {

            @Override
            protected AuthResponse doInBackground() {

                return ServiceLocator.getUserService().authenticateUser(authRequest);
            }
        };
        ServiceTaskManager.startTask("authenticateUser", task);
    }

    public static void authenticateUserByIp(ServiceCallback<AuthResponse> serviceCallback) {

        final AuthRequest authRequest = new AuthRequest();
        authRequest.setAuthByIp(true);

        ServiceTask<AuthResponse> task = new ServiceTask<AuthResponse>(serviceCallback) {

            @Override
            protected AuthResponse doInBackground() {

                return ServiceLocator.getUserService().authenticateUser(authRequest);
            }
        };
        // Uses its own id, so an IP login can run alongside a name-and-password login.
        ServiceTaskManager.startTask("authenticateUserByIp", task);
    }


    public static void startRegistration(String msisdn, ServiceCallback<Void> serviceCallback) {
        final StartRegistration registration = new StartRegistration();
        registration.setMsisdn(msisdn);

        ServiceTask<Void> task = new ServiceTask<Void>(serviceCallback) {

            @Override
            protected Void doInBackground() {

                 ServiceLocator.getUserService().startRegistration(registration);
                // The service call returns nothing here, so the task's Void result is always null.
                return null;
            }
        };
        ServiceTaskManager.startTask("startRegistration", task);
    }

    public static void startRegistrationByIp(ServiceCallback<Void> serviceCallback) {

        ServiceTask<Void> task = new ServiceTask<Void>(serviceCallback) {

            @Override
            protected Void doInBackground() {

                 ServiceLocator.getUserService().startRegistrationByIp();
                return null;
            }
        };
        ServiceTaskManager.startTask("startRegistrationByIp", task);
    }


    public static void validateTempPassword(String msisdn, String password, ServiceCallback<Void> serviceCallback) {
        final ValidateTempPassword validateTempPassword = new ValidateTempPassword();
        validateTempPassword.setMsisdn(msisdn);
        validateTempPassword.setPassword(password);

        ServiceTask<Void> task = new ServiceTask<Void>(serviceCallback) {

            @Override
            protected Void doInBackground() {
                ServiceLocator.getUserService().validateTempPassword(validateTempPassword);
                return null;
            }
        };
        ServiceTaskManager.startTask("validateTempPassword", task);
    }

    public static void getUserProfileData(ServiceCallback<GetUserProfileData> serviceCallback) {

        ServiceTask<GetUserProfileData> task = new ServiceTask<GetUserProfileData>(serviceCallback) {

            @Override
            protected GetUserProfileData doInBackground() {
                // getTokenType and getAccessToken are evaluated inside doInBackground, so the
                // token values in effect when the task runs are sent, not those at call time.
                return ServiceLocator.getUserService().getUserProfileData(getTokenType(), getAccessToken());
            }
        };
        ServiceTaskManager.startTask("getUserProfileData", task);
    }

    public static void sendTempPassword(Editable editable, ServiceCallback<Void> serviceCallback) {
        final SendTempPassword sendTempPassword = new SendTempPassword();
        // The number is read from the Editable now, on the caller's thread, so edits made after
        // the call do not change what is sent.
        sendTempPassword.setMsisdn(editable.toString());
        ServiceTask<Void> task = new ServiceTask<Void>(serviceCallback) {

            @Override
            protected Void doInBackground() {
                ServiceLocator.getUserService().sendTempPassword(sendTempPassword);
                return null;
            }
        };
        ServiceTaskManager.startTask("sendTempPassword", task);
    }

    public static void savePermanentPassword(GetUserProfileData currentProfile, String oldPassword, String password, ServiceCallback<Void> serviceCallback) {

        final SaveUserData saveUserData = new SaveUserData();
        // Copies six profile fields unchanged, so the save carries the current profile along with
        // the old and new passwords; it then goes through saveUserProfile and shares its id.
        saveUserData.setIsNewsletterSubscribed(currentProfile.getIsNewsletterSubscribed());
        saveUserData.setBirthday(currentProfile.getBirthday());
        saveUserData.setEmail(currentProfile.getEmail());
        saveUserData.setName(currentProfile.getName());
        saveUserData.setIsAutoLoginSubscribed(currentProfile.getIsAutoLoginSubscribed());
        saveUserData.setLastName(currentProfile.getLastName());
        saveUserData.setOldPassword(oldPassword);
        saveUserData.setNewPassword(password);
        saveUserProfile(saveUserData, serviceCallback);
    }

    public static void saveUserProfile(final SaveUserData saveUserData, ServiceCallback<Void> serviceCallback) {
        ServiceTask<Void> task = new ServiceTask<Void>(serviceCallback) {

            @Override
            protected Void doInBackground() {
              ServiceLocator.getUserService().saveUserProfileData(getTokenType(), getAccessToken(), saveUserData);
                return null;
            }
        };
        ServiceTaskManager.startTask("saveUserProfileData", task);
    }

    public static void saveUserLanguage(final String language, ServiceCallback<Void> serviceCallback) {
        ServiceTask<Void> task = new ServiceTask<Void>(serviceCallback) {

            @Override
            protected Void doInBackground() {
                final SaveUserLanguage saveUserLanguage = new SaveUserLanguage();
                // valueOf needs the exact name of a Language constant and throws
                // IllegalArgumentException otherwise; because it runs here, that happens on the
                // background thread rather than in the caller.
                saveUserLanguage.setLanguage(SaveUserLanguage.Language.valueOf(language));
                ServiceLocator.getUserService().saveUserLanguage(getTokenType(), getAccessToken(), saveUserLanguage);
                return null;
            }
        };
        ServiceTaskManager.startTask("saveUserLanguage", task);
    }


    public static void saveUserProfile(final UserDataHolder holder, ServiceCallback<Void> serviceCallback) {
        ServiceTask<Void> task = new ServiceTask<Void>(serviceCallback) {

            @Override
            protected Void doInBackground() {

                // The language is saved only after the profile save returns, and only when the
                // holder has one; an exception from the profile save skips it.
                ServiceLocator.getUserService().saveUserProfileData(getTokenType(), getAccessToken(), holder.getSaveUserData());
                if(holder.getSaveUserLanguage() != null){
                    ServiceLocator.getUserService().saveUserLanguage(getTokenType(), getAccessToken(), holder.getSaveUserLanguage());
                }
                return null;
            }
        };
        // Both saveUserProfile overloads and savePermanentPassword use this id, so a second save
        // while one is running attaches its callback to the running task, and its own data is not
        // sent.
        ServiceTaskManager.startTask("saveUserProfileData", task);
    }
}
