/*
 * Persists notifications together with their offers, linked through a join table of
 * notification-offer rows. Saving writes the notification, each offer and one join row per offer.
 * Reading all notifications first deletes the expired ones, then rebuilds each survivor's offer
 * list from the join rows and returns them ordered by generation time. Removal deletes an offer
 * only when no other notification still links to it. Clearing empties all three tables and cancels
 * the matching system notifications.
 */
package lv.tele2.manazz.daoimpl;

import android.app.NotificationManager;
import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.TableUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import lv.tele2.manazz.ManaZZApplication;
import lv.tele2.manazz.dao.NotificationDao;
import lv.tele2.manazz.domain.Notification;
import lv.tele2.manazz.domain.NotificationOffer;
import lv.tele2.manazz.domain.Offer;
import lv.tele2.manazz.util.DateUtil;

public class NotificationDaoImpl implements NotificationDao {

	private Dao<Notification, Integer> dao = DatabaseHelper.getHelper().getDao(Notification.class);
	private Dao<Offer, String> offerDao = DatabaseHelper.getHelper().getDao(Offer.class);
	private Dao<NotificationOffer, Integer> relationDao = DatabaseHelper.getHelper().getDao(NotificationOffer.class);

	public NotificationDaoImpl() throws SQLException {
		super();
	}

	public void save(Notification notification) throws SQLException, IOException {
		dao.createOrUpdate(notification);

		// Each offer gets a back reference and its own join row, both written after the
		// notification itself.
		for (Offer offer : notification.getSpecialOfferings()) {
			offer.setNotification(notification);
			offerDao.createOrUpdate(offer);
			NotificationOffer notificationOffer = new NotificationOffer();
			notificationOffer.setNotification(notification);
			notificationOffer.setOffer(offer);
			relationDao.createOrUpdate(notificationOffer);
		}
	}

	public Notification get(String id) throws SQLException, IOException {
		return dao.queryBuilder().where().eq(Notification.Column.remoteId.getName(), id).queryForFirst();
	}

	public Notification get(int id) throws SQLException, IOException {
		return dao.queryBuilder().where().eq(Notification.Column.id.getName(), id).queryForFirst();
	}

	public List<Notification> get() throws SQLException, IOException {
		List<Notification> list = new LinkedList<Notification>();
		// Expired notifications are deleted here, so this read also changes the database.
		list.addAll(invalidateNotifications());
		for (Notification notif : list) {
			List<NotificationOffer> offers = relationDao.queryForEq(NotificationOffer.Column.notification_id.name(), notif.getId());
			for (NotificationOffer notificationOffer : offers) {
				Offer offer = notificationOffer.getOffer();
				// The offer taken from a join row is reloaded from the offer table before being
				// added to the notification's list.
				offerDao.refresh(offer);
				notif.getSpecialOfferings().add(offer);
			}
		}

		Collections.sort(list, new Comparator<Notification>() {
			public int compare(Notification notif1, Notification notif2) {
				// Sorts by generation time, earliest first.
				return notif1.getGenerationTime().after(notif2.getGenerationTime()) ? 1 : -1;
			}
		});
		if (list == null)
			return new ArrayList<Notification>();
		return list;
	}

	private List<Notification> invalidateNotifications() throws SQLException {
		List<Notification> notifs = dao.queryBuilder().orderBy(Notification.Column.generationTime.name(), true).query();
		Iterator<Notification> iterator = notifs.iterator();
		while (iterator.hasNext()) {
			Notification notification = iterator.next();
			// For example, a notification valid until yesterday fails this check against the
			// current date and is removed from both the returned list and the database, together
			// with its join rows.
			if (notification.getValidUntil().before(DateUtil.currentDate())) {
				iterator.remove();
				remove(notification);
			}
		}
		return notifs;
	}

	public boolean isNotificationInDb() throws IOException, SQLException {
		// Goes through get, so expired notifications are purged before counting.
		return get().size() > 0;
	}

	public void remove(Notification notification) throws SQLException {
		List<NotificationOffer> no = relationDao.queryForEq(NotificationOffer.Column.notification_id.name(), notification.getId());
		for (NotificationOffer notificationOffer : no) {

			// Finds join rows that link the same offer to any other notification; for example, if
			// offer A belongs to notifications 1 and 2, removing 1 keeps A and drops only the 1-A
			// row.
			List<NotificationOffer> ono = relationDao.queryBuilder().where().eq(NotificationOffer.Column.offer_id.name(), notificationOffer.getOffer().getId()).and().ne(NotificationOffer.Column.notification_id.name(), notification.getId()).query();
			if( ono.size() == 0) {
				offerDao.delete(notificationOffer.getOffer());
			}
			relationDao.delete(notificationOffer);
		}
		dao.delete(notification);
	}

	public void delete(int id) throws SQLException {
		List<Notification> notifications = dao.queryForEq(Notification.Column.id.name(), id);
		// An unknown id leaves the database unchanged.
		if (notifications.size() > 0)
			remove(notifications.get(0));
	}

	public void deleteOffer(Notification notification) throws SQLException {
		// delete relation
		List<NotificationOffer> notificationOffers = relationDao.queryForEq(NotificationOffer.Column.offer_id.name(), notification.getTitle());
		for (NotificationOffer notificationOffer : notificationOffers) {
			relationDao.delete(notificationOffer);
		}

		// delete offer
		DeleteBuilder<Offer, String> deleteBuilder = offerDao.deleteBuilder();
		deleteBuilder.where().eq(Offer.Column.id.name(), notification.getTitle()).prepare();
		offerDao.delete(deleteBuilder.prepare());
	}

	public Offer getOffer(String id) throws SQLException {
		// Looks up an offer by its string id; null when absent.
		return offerDao.queryForId(id);
	}

	public void clean() {
		try {
			// delete all relationships from notifications to offers
			TableUtils.clearTable(DatabaseHelper.getHelper().getConnectionSource(), NotificationOffer.class);
			// delete all offers
			TableUtils.clearTable(DatabaseHelper.getHelper().getConnectionSource(), Offer.class);

			NotificationManager notificationManager = (NotificationManager) ManaZZApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

			// Notifications are read before their table is cleared so their ids can cancel the
			// matching system notifications.
			List<Notification> notifications = dao.queryForAll();
			for (Notification notification : notifications) {
				notificationManager.cancel(notification.getId());
			}

			// delete all notifications
			TableUtils.clearTable(DatabaseHelper.getHelper().getConnectionSource(), Notification.class);
		} catch (SQLException e) {
			// Errors are only printed, so a failure partway leaves the tables cleared up to that
			// step.
			e.printStackTrace();
		}
	}
}
