/*
 * Contract for storing messages and reading them back per language, by language and key, or as the
 * set of distinct languages.
 */
package lv.tele2.manazz.dao;

import java.sql.SQLException;
import java.util.List;

import lv.tele2.manazz.domain.Message;

/**
 * Interface for reading and writing messages.
 *
 */
public interface MessageDao {
	Integer saveMessage(Message message) throws SQLException;

	List<Message> getMessages(String language) throws SQLException;

	List<String> getLanguages() throws SQLException;

	Message getMessage(String language, String key) throws SQLException;
}
