/*
 * A profile update sent as JSON: Jackson writes each field under the capitalized name in its
 * annotation, and the accessors only read and write the fields. Every field is an object type, so
 * any of them can be left null.
 */
package lv.tele2.manazz.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

import lv.tele2.manazz.util.JsonDateSerializer;

/**
 * Profile update; the birthday is sent as a date only. A null new password keeps the old one.
 */
public class SaveUserData {

    @JsonProperty("Name")
    private String name;
    @JsonProperty("LastName")
    private String lastName;
    @JsonProperty("Email")
    private String email;
    /**
     * JsonDateSerializer replaces Jackson's default date output for this field only; the other
     * fields use the default mapping.
     */
    @JsonProperty("Birthday")
    @JsonSerialize(using = JsonDateSerializer.class)
    private Date birthday;
    @JsonProperty("OldPassword")
    private String oldPassword;
    @JsonProperty("NewPassword")
    private String newPassword;
    /**
     * A Boolean wrapper rather than boolean, so an unset flag stays null instead of reading as
     * false.
     */
    @JsonProperty("IsNewsletterSubscribed")
    private Boolean isNewsletterSubscribed;
    @JsonProperty("IsAutoLoginSubscribed")
    private Boolean isAutoLoginSubscribed;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    /**
     * The getter keeps the Is prefix so its implied property name, isNewsletterSubscribed, matches
     * the field and the field's JSON name applies to it.
     */
    public Boolean getIsNewsletterSubscribed() {
        return isNewsletterSubscribed;
    }

    public void setIsNewsletterSubscribed(Boolean isNewsletterSubscribed) {
        this.isNewsletterSubscribed = isNewsletterSubscribed;
    }

    /**
     * Named like getIsNewsletterSubscribed for the same match with its field.
     */
    public Boolean getIsAutoLoginSubscribed() {
        return isAutoLoginSubscribed;
    }

    public void setIsAutoLoginSubscribed(Boolean isAutoLoginSubscribed) {
        this.isAutoLoginSubscribed = isAutoLoginSubscribed;
    }
}
