/*
 * Declares the token-authorized calls for push messaging: adding or removing a device's GCM token,
 * subscribing, and answering an offer; none returns a value.
 */
package lv.tele2.manazz.service;

import lv.tele2.manazz.dto.RespondToOffering;
import lv.tele2.manazz.dto.SendGCMToken;

/**
 * Push notifications and offers.
 */
public interface NotificationService {

    void registerGCMToken(String tokenType, String token, SendGCMToken gcmToken);

    void unregisterGCMToken(String tokenType, String token, SendGCMToken gcmToken);

    void subscribe(String tokenType, String token);

    void respondToOffering(String tokenType, String token, RespondToOffering request);
}
