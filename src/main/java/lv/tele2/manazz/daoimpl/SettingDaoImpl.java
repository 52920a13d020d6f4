/*
 * Stores settings as string values under enum key names, writing dates as formatted text and
 * parsing them back on read.
 */
package lv.tele2.manazz.daoimpl;

import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import lv.tele2.manazz.dao.SettingDao;
import lv.tele2.manazz.domain.Setting;

/**
 * Implemetation of settings handling in database.
 *
 */
public class SettingDaoImpl implements SettingDao {
    /**
     * Second precision in the default time zone; milliseconds are dropped on save, so a read-back
     * date can differ from the saved one by under a second.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private Dao<Setting, Integer> dao = DatabaseHelper.getHelper().getDao(Setting.class);

    public SettingDaoImpl() throws SQLException {
    }

    public Integer saveSetting(Setting setting) throws SQLException {
        return dao.createOrUpdate(setting).getNumLinesChanged();
    }

    /**
     * The key is the Setting's id, so createOrUpdate replaces a stored value for the key.
     */
    public Integer saveString(Key key, String value) throws SQLException {
        Setting setting = new Setting();
        // The enum constant's name, such as lastMessageDownloadTime, becomes the stored key.
        setting.setKey(key.name());
        setting.setValue(value);
        return saveSetting(setting);
    }

    public Integer saveDate(Key key, Date value) throws SQLException {
        // Formatting goes through saveString, so a date is stored like any other string value.
        return saveString(key, dateFormat.format(value));
    }

    public Setting getSetting(Key key) throws SQLException {
        // The key is the id, so there is at most one row for it.
        return dao.queryBuilder().where().eq(Setting.Column.key.getName(), key).queryForFirst();
    }

    public Date getDate(Key key) throws SQLException {
        // Null is returned when no row exists, its value is null, or the text does not match the
        // pattern.
        Date date = null;
        Setting setting = this.getSetting(key);
        if (setting != null && setting.getValue() != null) {
            try {
                date = dateFormat.parse(setting.getValue());
            } catch (ParseException e) {
                Log.e("SettingDaoImpl","Error parsing date value from settings");
                return null;
            }
        }
        return date;
    }
}
