/*
 * Empty marker type that the notification persistence class implements.
 */
package lv.tele2.manazz.dao;

public interface NotificationDao {
}
