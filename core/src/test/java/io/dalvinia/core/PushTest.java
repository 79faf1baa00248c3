/*
 * Checks the library's push path from the host's side: registration for a token, the token
 * reaching the server in an app boot, and GCM pushes turned into broadcasts that a receiver
 * registered here collects. Each test starts from LibraryHost's set-up and drives the services by
 * hand as Android would. It then waits on the main looper for what the delegate or the receiver
 * records.
 */
package io.dalvinia.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.android.gms.iid.InstanceID;

import io.dalvinia.core.facade.ApiClientFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends LibraryHost {

    /**
     * Texts of the messages the notification receiver got, in arrival order; only
     * registerNotificationReceiver fills it.
     */
    private final List<String> notified = new ArrayList<>();

    private void registerNotificationReceiver() {
        // Registered as not exported, so broadcasts from other apps can't reach it.
        application.registerReceiver(new AbstractNotificationReceiver() {
            @Override
            public void onNotification(Context context, Message message) {
                notified.add(message.getText());
            }
        }, new IntentFilter("io.dalvinia.NOTIFICATION"), Context.RECEIVER_NOT_EXPORTED);
    }

    /** The intents that started GcmRegistrationIntentService, in order. */
    private List<Intent> startedRegistrations() {
        List<Intent> registrations = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so this drains the queue. A later
        // call sees only services started since, and intents for other services are dropped.
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(GcmRegistrationIntentService.class.getName())) {
                registrations.add(intent);
            }
        }
        return registrations;
    }

    private static Bundle push(String origin, String id, String text) {
        Bundle data = new Bundle();
        data.putString("origin", origin);
        // The message goes in as a JSON string under one key, holding the id, the text and a
        // support author.
        data.putString("message", "{\"_id\":\"" + id + "\",\"text\":\"" + text + "\",\"authorId\":\"support\"}");
        return data;
    }

    @Test
    public void theGcmTokenReachesTheServerInTheNextAppBoot() throws Exception {
        start();
        assertEquals("123456789012", DalviNia.getGoogleCloudMessagingProjectId());

        // A token refresh asks for registration too.
        Robolectric.buildService(GcmInstanceIDListenerService.class).create().get().onTokenRefresh();

        // Android runs the registration service that the library started after the boot.
        List<Intent> registrations = startedRegistrations();
        // Two starts are expected: one from the app boot in start() and one from the token
        // refresh.
        assertEquals(2, registrations.size());
        Intent registration = registrations.get(0);
        Robolectric.buildIntentService(GcmRegistrationIntentService.class, registration).create().handleIntent();

        // InstanceID derives the token from the package, sender and scope, so the same input gives
        // the value the server log should hold.
        String token = InstanceID.getInstance(application).getToken("123456789012", "GCM");
        await(() -> served("\"pushNotificationDeviceToken\":\"" + token + "\"") >= 1, "the token reached the server");
    }

    @Test
    public void withoutAProjectNumberNothingIsRegistered() {
        init("quiet-app-token");
        startActivity();
        awaitHeard("status Success");
        // The log is read as a whole, so the check compares this count with the one after, not
        // with zero.
        long tokensSent = served("pushNotificationDeviceToken");

        Intent registration = startedRegistrations().get(0);
        Robolectric.buildIntentService(GcmRegistrationIntentService.class, registration).create().handleIntent();

        // A token would be sent with the app boot that follows it, 15 seconds later.
        long until = System.currentTimeMillis() + 5000;
        // Each pass advances the looper 50 ms and sleeps 10 ms. So 5 s of wall time move the
        // looper clock by up to about 25 s, which can cover the boot due 15 s after registration.
        await(() -> System.currentTimeMillis() > until, "the app boot's time passed");
        assertEquals(tokensSent, served("pushNotificationDeviceToken"));
    }

    @Test
    public void aPushFromDalviNiaIsBroadcastOnce() {
        registerNotificationReceiver();
        GcmService gcm = Robolectric.buildService(GcmService.class).create().get();
        // Ids built from nanoTime differ from run to run and from the other test's ids.
        String id = "push-" + System.nanoTime();

        gcm.onMessageReceived("sender", push("DalviNia", id, "Hi from support"));
        gcm.onMessageReceived("sender", push("DalviNia", id, "Hi from support"));
        gcm.onMessageReceived("sender", push("SomeoneElse", id + "-other", "not ours"));
        // Expected to be dropped along with the repeat above and the push from another origin,
        // leaving one notification.
        gcm.onMessageReceived("sender", push("DalviNia", "", "no id"));
        await(() -> notified.size() >= 1, "the notification arrived");

        assertEquals(List.of("Hi from support"), notified);
    }

    @Test
    public void anIdIsShownAgainOnlyAfter25Others() {
        registerNotificationReceiver();
        String first = "first-" + System.nanoTime();
        GcmService.notify(application, record(first));
        // Trace: first plus 24 others gives 25 notifications. The repeat of first follows only 24
        // others and is expected to be held back. first-last is the 25th other, so the final first
        // is shown: 1 + 24 + 0 + 1 + 1 = 27.
        for (int i = 0; i < 24; i++) {
            GcmService.notify(application, record(first + "-" + i));
        }
        GcmService.notify(application, record(first));
        GcmService.notify(application, record(first + "-last"));
        GcmService.notify(application, record(first));
        await(() -> notified.size() == 27, "27 notifications");
    }

    private static io.dalvinia.core.model.Message record(String id) {
        // The codec fills a model Message from JSON that uses the id as text too, so each
        // notification's text names its id.
        return ApiClientFactory.createCodec().decode("{\"_id\":\"" + id + "\",\"text\":\"" + id + "\"}",
                io.dalvinia.core.model.Message.class);
    }

    @Test
    public void aNewMessageFromSupportIsNotified() {
        registerNotificationReceiver();
        Conversation conversation = start();
        conversation.sendMessage(new Message("hello"));
        awaitHeard("sent hello Sent");

        // The test expects the server to answer this tracked event with a support message, which
        // arrives as exactly one notification.
        DalviNia.track("upgraded");
        await(() -> notified.contains("Thanks for upgrading! Tell us how it goes."), "the notification arrived");
        assertEquals(1, notified.size());
    }
}
