/*
 * Supplies localized texts. getMessage looks up a stored text by language and key through
 * MessageDao, and loadMessages fetches texts changed since the last download from /apptexts and
 * stores them. Progress is kept in SettingDao as the last download time plus a version marker.
 * Both values are written only after every received text has been saved, so a run that fails part
 * way repeats from the previous time on the next call.
 */
package lv.tele2.manazz.serviceimpl;

import android.util.Log;

import gumi.builders.UrlBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import lv.tele2.manazz.Constants;
import lv.tele2.manazz.dao.MessageDao;
import lv.tele2.manazz.dao.SettingDao;
import lv.tele2.manazz.daoimpl.MessageDaoImpl;
import lv.tele2.manazz.daoimpl.SettingDaoImpl;
import lv.tele2.manazz.domain.Message;
import lv.tele2.manazz.domain.Setting;
import lv.tele2.manazz.dto.AppTextsResponse;
import lv.tele2.manazz.dto.KeyText;
import lv.tele2.manazz.service.MessageService;
import lv.tele2.manazz.service.RestConnection;
import lv.tele2.manazz.service.RestService;
import lv.tele2.manazz.service.RestService.Method;
import lv.tele2.manazz.util.ServiceErrorUtil;

public class MessageServiceImpl implements MessageService {

    private static final String LOAD_MESSAGES_TAG = "loadMessages";

    private MessageDao messageDao;
    private SettingDao settingDao;
    private RestService restService;

    /**
     * One formatter per service instance, used to turn the last download time into the
     * lastdownload query value; SimpleDateFormat is not thread-safe, so concurrent loadMessages
     * calls on one instance share it.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat(Constants.JSON_DATETIME_FORMAT);

    /**
     * If building a DAO throws SQLException, handlerError rethrows it as a ServiceError, so no
     * service with null fields is made.
     */
    public MessageServiceImpl() {
        try {
            messageDao = new MessageDaoImpl();
            settingDao = new SettingDaoImpl();
            restService = new RestServiceImpl();
        } catch (SQLException e) {
            ServiceErrorUtil.handlerError(e);
        }
    }

    @Override
    public List<String> getLanguages() {
        // Stays null if the DAO throws and handlerError returns instead of rethrowing.
        List<String> result = null;
        try {
            result = messageDao.getLanguages();
        } catch (SQLException e) {
            ServiceErrorUtil.handlerError(e);
        }
        return result;
    }

    @Override
    public String getMessage(String language, String key) {
        Message message = null;
        try {
            message = messageDao.getMessage(language, key);
        } catch (SQLException e) {
            ServiceErrorUtil.handlerError(e);
        }
        // Falls back to the key itself when no row exists, e.g. a missing key "menu.title" is
        // shown as "menu.title".
        return (message != null) ? message.getMessage() : key;
    }

    @Override
    /**
        Only loads messages from server, but not sending to screen.
     */
    public void loadMessages() {
        RestConnection connection = null;
        try {
            UrlBuilder builder = UrlBuilder.fromString("/apptexts") //
                    .encodeAs("UTF-8");

            Date lastMessageDownloadTime = settingDao.getDate(SettingDao.Key.lastMessageDownloadTime);
            Setting versionStart = settingDao.getSetting(SettingDao.Key.versionStart);
            // Forces a full download from the epoch when no stored marker equals "1.1.0" or no
            // earlier time exists, so texts stored before the marker was introduced are all
            // refreshed.
            if (versionStart == null || !"1.1.0".equals(versionStart.getValue()) || lastMessageDownloadTime == null) {
                lastMessageDownloadTime = new Date(0);
            }

            Log.e(LOAD_MESSAGES_TAG, "receiving messages");

            builder = builder.addParameter("lastdownload", sdf.format(lastMessageDownloadTime));

            // Taken before the request is sent, so texts changed while this download runs are
            // newer than the saved time and come again on the next call.
            Date downloadStartTime = new Date();
            connection = restService.getConnection(builder.toString(), Method.get);
            AppTextsResponse appTextResponse = restService.readObject(connection, null, AppTextsResponse.class, false);
            // A null response or a null language list skips saving, but the saved time below still
            // moves forward.
            if (appTextResponse != null && appTextResponse.getLanguages() != null) {
                for (String language : appTextResponse.getLanguages()) {
                    for (KeyText keyText : appTextResponse.getTexts(language)) {
                        // Reuses the stored Message for an existing language and key and builds a
                        // new one otherwise, so a repeated download overwrites the text rather
                        // than adding a second row.
                        Message message = messageDao.getMessage(language, keyText.getKey());
                        if (message == null) {
                            message = new Message();
                            message.setLanguage(language);
                            message.setKey(keyText.getKey());
                        }
                        message.setMessage(keyText.getText());
                        messageDao.saveMessage(message);
                    }
                }
            }
            settingDao.saveDate(SettingDao.Key.lastMessageDownloadTime, downloadStartTime);
            settingDao.saveString(SettingDao.Key.versionStart, "1.1.0");

            Log.e(LOAD_MESSAGES_TAG, "saving messages");

        } catch (SQLException e) {
            Log.e(LOAD_MESSAGES_TAG, "Error saving messages", e);
        } catch (Exception e) {
            Log.e(LOAD_MESSAGES_TAG, "Error receiving messages", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

    }

}
