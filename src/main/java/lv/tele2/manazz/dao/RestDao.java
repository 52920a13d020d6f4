package lv.tele2.manazz.dao;

import java.sql.SQLException;

import lv.tele2.manazz.domain.Rest;

/**
 * Interface for reading and writing data from REST service into storage.
 * 
 */
public interface RestDao {
	Integer save(String request, String response) throws SQLException;

	/**
	 * Looks up the cached response stored for this exact request string.
	 */
	Rest get(String request) throws SQLException;
}
