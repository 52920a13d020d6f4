package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Stand-in for the GCM client, a device service that can't be had here. Registration hands out a
 * new registration id for the sender when Play services are installed, and fails as the real
 * client does when they are not.
 */
public class GoogleCloudMessaging {

    private final Context context;
    private String registrationId;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        // Made locally; the real client asks the GCM servers for it.
        registrationId = senderIds[0] + ":" + UUID.randomUUID();
        return registrationId;
    }

    public void unregister() throws IOException {
        registrationId = null;
    }
}
