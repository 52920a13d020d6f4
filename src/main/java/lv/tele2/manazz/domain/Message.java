package lv.tele2.manazz.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Application text in one language.
 */
@DatabaseTable(tableName = "message")
public class Message {

    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField
    private String language;

    @DatabaseField
    private String key;

    @DatabaseField
    private String message;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public enum Column {
        language, key;

        public String getName() {
            return name();
        }
    }
}
