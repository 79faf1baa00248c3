/*
 * Stand-in for Google's instance id listener service, which can't be had here. Android (or a test
 * acting as Google's service) calls onTokenRefresh when the token should be fetched again.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
