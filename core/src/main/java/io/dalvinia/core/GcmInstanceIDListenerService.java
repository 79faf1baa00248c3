package io.dalvinia.core;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Add <code>GcmInstanceIDListenerService</code> to your <code>AndroidManifest.xml</code> file to enable automatic registration for incoming Google Cloud Messages.
 * <pre>{@code
 * <service
 *      android:name="io.dalvinia.core.GcmInstanceIDListenerService"
 *      android:exported="false">
 *      <intent-filter>
 *          <action android:name="com.google.android.gms.iid.InstanceID"/>
 *      </intent-filter>
 * </service>
 * }</pre>
 */
public class GcmInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        // getSettings returns null before init, so a token refresh before init throws here.
        if (DalviNia.getSettings().isGoogleCloudMessagingAutoRegistrationEnabled()) {
            Intent intent = new Intent(this, GcmRegistrationIntentService.class);
            startService(intent);
        }
    }

}
