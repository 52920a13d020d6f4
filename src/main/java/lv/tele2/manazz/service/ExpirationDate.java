package lv.tele2.manazz.service;

import java.util.Date;

/**
 * A response that tells until when it stays valid.
 */
public interface ExpirationDate {

    /**
     * Implemented by responses that carry their own validity limit.
     */
    Date getExpirationDate();
}
