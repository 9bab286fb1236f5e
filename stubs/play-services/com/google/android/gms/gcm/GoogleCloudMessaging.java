/*
 * Stand-in for Google Cloud Messaging of Google Play services, which can't be had here. While Play
 * services are installed, register gives a new registration id for the sender; without them it
 * throws IOException. Ids are not kept, so unregister has nothing to undo.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return senderIds[0] + ":" + UUID.randomUUID();
    }

    /**
     * Empty here, while GCM's unregister revokes the app's registration.
     */
    public void unregister() throws IOException {
    }
}
