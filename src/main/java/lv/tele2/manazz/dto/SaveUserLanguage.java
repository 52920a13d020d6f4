package lv.tele2.manazz.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The app language; the value must be one of the enum names exactly, in lowercase.
 */
public class SaveUserLanguage {

    /**
     * Jackson maps these by constant name, so renaming a constant changes the value sent and
     * accepted.
     */
    public enum Language {
        lv, ru, en
    }

    @JsonProperty(required = true, value = "Language")
    private Language language;

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }
}
