package io.dalvinia.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Create a class that extends this receiver and override the onNotification() method to handle notifications.
 * <p>
 * Make sure you also update your <code>AndroidManifest.xml</code> file to include your receiver in your manifest in the <code>receiver</code> section, e.g.
 * <pre>{@code
 * <receiver android:name="[your project and class name]" >
 *      <intent-filter>
 *          <action android:name="io.dalvinia.NOTIFICATION" />
 *          <category android:name="[your package]" />
 *      </intent-filter>
 * </receiver>
 * }</pre>
 */
public abstract class AbstractNotificationReceiver extends BroadcastReceiver {

    /**
     * Final so subclasses cannot bypass the null check; they receive only non-null messages
     * through onNotification.
     */
    @Override
    @SuppressWarnings("deprecation")
    public final void onReceive(Context context, Intent intent)
    {
        // The key "message" must match the extra written by GcmService.notify, which puts a
        // serializable SDK Message.
        Message message = (Message)intent.getSerializableExtra("message");

        if (message != null) {
            onNotification(context, message);
        }
    }

    /**
     * Called on the main thread of the receiver, only when the broadcast carried a message.
     */
    public abstract void onNotification(Context context, Message message);

}
