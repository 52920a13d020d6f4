package lv.tele2.manazz.service;

import java.util.List;

/**
 * Application texts by language and key.
 */
public interface MessageService {

    List<String> getLanguages();

    /**
     * The text, or the key itself when none is stored.
     */
    String getMessage(String language, String key);

    /**
     * Downloads the texts changed since the last download and stores them.
     */
    void loadMessages();
}
