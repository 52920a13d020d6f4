package com.google.analytics.tracking.android;

/**
 * Stand-in for the Google Analytics v3 dispatcher: it takes the period and dispatches nothing.
 */
public class GAServiceManager {

    private static final GAServiceManager INSTANCE = new GAServiceManager();

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Empty here; the real dispatcher sends queued hits at this period.
     */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
    }
}
