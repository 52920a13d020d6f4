package lv.tele2.manazz.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;

import lv.tele2.manazz.util.JsonDateDeserializer;

/**
 * The subscriber's profile; the birthday is read as a date only.
 */
public class GetUserProfileData {

    @JsonProperty("Name")
    private String name;
    @JsonProperty("LastName")
    private String lastName;
    @JsonProperty("Email")
    private String email;
    @JsonProperty("Birthday")
    @JsonDeserialize(using = JsonDateDeserializer.class)
    private Date birthday;
    @JsonProperty("IsNewsletterSubscribed")
    private Boolean isNewsletterSubscribed;
    @JsonProperty("IsAutoLoginSubscribed")
    private Boolean isAutoLoginSubscribed;
    @JsonProperty("HasPassword")
    private boolean hasPassword;
    @JsonProperty("IsPasswordPermanent")
    private boolean passwordPermanent;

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

    public Boolean getIsNewsletterSubscribed() {
        return isNewsletterSubscribed;
    }

    public void setIsNewsletterSubscribed(Boolean isNewsletterSubscribed) {
        this.isNewsletterSubscribed = isNewsletterSubscribed;
    }

    public Boolean getIsAutoLoginSubscribed() {
        return isAutoLoginSubscribed;
    }

    public void setIsAutoLoginSubscribed(Boolean isAutoLoginSubscribed) {
        this.isAutoLoginSubscribed = isAutoLoginSubscribed;
    }

    public boolean isHasPassword() {
        return hasPassword;
    }

    public void setHasPassword(boolean hasPassword) {
        this.hasPassword = hasPassword;
    }

    public boolean isPasswordPermanent() {
        return passwordPermanent;
    }

    public void setPasswordPermanent(boolean passwordPermanent) {
        this.passwordPermanent = passwordPermanent;
    }
}
