/*
 * Carries a SaveUserData and a SaveUserLanguage together in package-private fields. Either stays
 * null until its setter is called.
 */
package lv.tele2.manazz.dto;

public class UserDataHolder {

    SaveUserData saveUserData;
    SaveUserLanguage saveUserLanguage;

    public SaveUserData getSaveUserData() {
        return saveUserData;
    }

    public void setSaveUserData(SaveUserData saveUserData) {
        this.saveUserData = saveUserData;
    }

    public SaveUserLanguage getSaveUserLanguage() {
        return saveUserLanguage;
    }

    public void setSaveUserLanguage(SaveUserLanguage saveUserLanguage) {
        this.saveUserLanguage = saveUserLanguage;
    }
}
