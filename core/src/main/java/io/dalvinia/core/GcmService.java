package io.dalvinia.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import io.dalvinia.core.facade.ApiClient;
import io.dalvinia.core.facade.ApiClientFactory;
import io.dalvinia.core.utils.StringUtils;

import java.util.LinkedList;

/**
 * Add <code>GcmService</code> to your <code>AndroidManifest.xml</code> file to enable incoming Google Cloud Messages.
 * <pre>{@code
 * <service
 *      android:name="io.dalvinia.core.GcmService"
 *      android:exported="false" >
 *      <intent-filter>
 *          <action android:name="com.google.android.c2dm.intent.RECEIVE"/>
 *      </intent-filter>
 * </service>
 * }</pre>
 * <p>
 * If you do not want to use <code>GcmService</code> directly and redirect GCM messages between services, call the static <code>io.dalvinia.core.GcmService.notify()</code> method to generate in-app notifications.
 */
public class GcmService extends GcmListenerService {
    /**
     * Ids of the last 25 notifications shown, newest first, shared by all instances so repeated
     * deliveries are shown once.
     */
    private static final LinkedList<String> recentNotificationIds = new LinkedList<>();
    private final ApiClient.ApiCodec codec;

    public GcmService() {
        this.codec = ApiClientFactory.createCodec();
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Pushes from other senders are ignored.
        if (StringUtils.areEqual(data.getString("origin"), "DalviNia")) {
            String encodedMessage = data.getString("message");
            // May return null for bad payloads; notify accepts null.
            io.dalvinia.core.model.Message msg = this.codec.decode(encodedMessage, io.dalvinia.core.model.Message.class);
            notify(this, msg);
        }
    }

    /**
     * Show a message in the in-app notification bar.
     *
     * @param context The current context.
     * @param msg     The {@link io.dalvinia.core.model.Message} to show.
     */
    public static void notify(Context context, io.dalvinia.core.model.Message msg) {
        // Messages with no id or no text are never broadcast.
        if (msg != null && !StringUtils.isEmpty(msg.getId()) && !StringUtils.isEmpty(msg.getText())) {
            synchronized (recentNotificationIds) {
                String notificationId = msg.getId();
                if (!recentNotificationIds.contains(notificationId)) {
                    Message sdkMsg = new Message(msg);
                    Intent intent = new Intent("io.dalvinia.NOTIFICATION");
                    // Restricting to the app package keeps the broadcast within the app's own
                    // receivers.
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("message", sdkMsg);
                    context.sendBroadcast(intent);

                    // With 25 ids kept, a 26th pushes out the oldest one, which could then be
                    // shown again.
                    recentNotificationIds.addFirst(notificationId);
                    if (recentNotificationIds.size() > 25) {
                        recentNotificationIds.removeLast();
                    }
                }
            }
        }
    }

}
