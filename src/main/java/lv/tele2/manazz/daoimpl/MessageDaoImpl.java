/*
 * Reads and writes message rows through the shared ORMLite helper's DAO for Message, filtering by
 * the language and key columns.
 */
package lv.tele2.manazz.daoimpl;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lv.tele2.manazz.dao.MessageDao;
import lv.tele2.manazz.domain.Message;

/**
 * Implementation of message handling in database.
 *  
 */
public class MessageDaoImpl implements MessageDao {
	private Dao<Message, Integer> dao = DatabaseHelper.getHelper().getDao(Message.class);

	public MessageDaoImpl() throws SQLException {
	}

	public Integer saveMessage(Message message) throws SQLException {
		// Returns the row count reported by createOrUpdate rather than the message id.
		return dao.createOrUpdate(message).getNumLinesChanged();
	}

	public List<Message> getMessages(String language) throws SQLException {
		return dao.queryBuilder().where().eq(Message.Column.language.getName(), language).query();
	}

	public List<String> getLanguages() throws SQLException {
		// Raw query over the distinct language values; each result row is a string array whose
		// first element is that language.
		List<String[]> languageRows = dao.queryBuilder().distinct().selectColumns("language").queryRaw().getResults();
		List<String> languages = new ArrayList<String>();
		for (String[] languageRow : languageRows) {
			languages.add(languageRow[0]);
		}
		return languages;
	}

	public Message getMessage(String language, String key) throws SQLException {
		// Returns the first row matching both language and key, or null when none matches.
		return dao.queryBuilder().where().eq(Message.Column.language.getName(), language).and().eq(Message.Column.key.getName(), key).queryForFirst();
	}
}
