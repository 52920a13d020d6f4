package com.google.android.gms.common;

/**
 * Stand-in for the Google Play services result codes that the app reads.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
}
