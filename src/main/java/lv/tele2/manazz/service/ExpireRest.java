package lv.tele2.manazz.service;

/**
 * Flag telling the next REST read to skip the stored responses.
 */
public class ExpireRest {

    /**
     * Every access goes through the synchronized methods, which all hold the class lock.
     */
    private static boolean expired;

    public static void expire() {
        expire(true);
    }

    public static synchronized void expire(boolean expired) {
        ExpireRest.expired = expired;
    }

    /**
     * Reads the flag and clears it.
     */
    public static synchronized boolean isRestExpired() {
        boolean result = expired;
        expired = false;
        return result;
    }

    /**
     * Reads without clearing, for callers that must restore the flag afterwards.
     */
    public static synchronized boolean peekIsRestExpired() {
        return expired;
    }
}
