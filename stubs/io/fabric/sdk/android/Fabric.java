package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for the Fabric SDK entry point, which no registry serves. It takes the kits and starts
 * nothing.
 */
public class Fabric {

    public static void with(Context context, Crashlytics... kits) {
    }
}
