/*
 * Stand-in for Google Cloud Messaging's listener service, which can't be had here. Android (or a
 * test acting as Google's service) calls onMessageReceived with the pushed data.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
