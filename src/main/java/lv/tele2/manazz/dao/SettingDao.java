package lv.tele2.manazz.dao;

import java.sql.SQLException;
import java.util.Date;

import lv.tele2.manazz.domain.Setting;

/**
 * Interface for reading and writing settings. Main pupose of this is to store
 * and retrieve settings on application config (simple colum - value pairs).
 * 
 */
public interface SettingDao {
	/**
	 * Constant names are stored as setting keys, so renaming one orphans rows already saved.
	 */
	enum Key {
		lastMessageDownloadTime, versionStart
	}

	Integer saveSetting(Setting setting) throws SQLException;

	Integer saveString(Key key, String value) throws SQLException;

	Integer saveDate(Key key, Date date) throws SQLException;

	Setting getSetting(Key key) throws SQLException;

	/**
	 * Returns null when the setting is missing or its value cannot be parsed.
	 */
	Date getDate(Key key) throws SQLException;
}
