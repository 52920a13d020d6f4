package lv.tele2.manazz.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Application setting; the key is the id, so saving a key again replaces its value.
 */
@DatabaseTable(tableName = "setting")
public class Setting {

    @DatabaseField(id = true)
    private String key;

    @DatabaseField
    private String value;

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public enum Column {
        key;

        public String getName() {
            return name();
        }
    }
}
