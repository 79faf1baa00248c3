/*
 * Fetches a Google Cloud Messaging token on the service's worker thread for the project id the
 * bound session reports, then hands it to DalviNia on the thread that created this service.
 */
package io.dalvinia.core;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import io.dalvinia.core.utils.StringUtils;

public class GcmRegistrationIntentService extends IntentService {
    private final Handler handler = new Handler();

    public GcmRegistrationIntentService() {
        super("GcmRegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The string literal is interned, so every block that locks this same literal shares
            // this one lock.
            synchronized ("GcmRegIntentService") {
                final String projectId = DalviNia.getGoogleCloudMessagingProjectId();

                // With no project id yet, no token is requested and nothing is posted.
                if (StringUtils.isEmpty(projectId))
                    return;

                InstanceID instanceID = InstanceID.getInstance(this);
                final String token = instanceID.getToken(projectId, "GCM");

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DalviNia.setGoogleCloudMessagingToken(token);
                    }
                });
            }
        } catch (Exception e) {
            // Any failure in fetching or posting is only logged, and any earlier token stays in
            // place.
            Log.e("GcmRegIntentService", "Failed to refresh GCM token", e);
        }
    }

}
