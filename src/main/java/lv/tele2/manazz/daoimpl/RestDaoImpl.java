/*
 * Caches REST responses keyed by request string, keeping one row per request and recording when
 * each response arrived.
 */
package lv.tele2.manazz.daoimpl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Date;

import lv.tele2.manazz.dao.RestDao;
import lv.tele2.manazz.domain.Rest;

/**
 * Implemetation of REST request/response data handling in database.
 * 
 */
public class RestDaoImpl implements RestDao {
	private Dao<Rest, String> dao = DatabaseHelper.getHelper().getDao(Rest.class);

	public RestDaoImpl() throws SQLException {
	}

	public Integer save(String request, String response) throws SQLException {
		// Reusing the stored row for this request makes createOrUpdate update it instead of
		// inserting a second row.
		Rest rest = get(request);
		if (rest == null) {
			rest = new Rest();
		}
		rest.setRequest(request);
		rest.setResponse(response);
		rest.setResponseReceived(new Date());

		// Returns the changed-row count, not an id.
		return dao.createOrUpdate(rest).getNumLinesChanged();
	}

	public Rest get(String request) throws SQLException {
		return dao.queryBuilder().where().eq(Rest.Column.request.getName(), request).queryForFirst();
	}

	public void clean() throws SQLException {
		// Empties the whole cache table.
		TableUtils.clearTable(DatabaseHelper.getHelper().getConnectionSource(), Rest.class);
	}
}
