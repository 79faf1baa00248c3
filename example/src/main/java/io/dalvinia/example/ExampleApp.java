/*
 * Runs a host app end to end under Robolectric as one JUnit test. It reports the network
 * connected, builds the service and hands its binder to bind requests. Then it inits the library,
 * sets a delegate that prints each callback, starts an activity and waits for Success. It sends
 * one message, waits for the send's outcome, prints every message with its upload status and
 * destroys the library. All waiting goes through runUntil, which drives the main looper.
 */
package io.dalvinia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import io.dalvinia.core.Conversation;
import io.dalvinia.core.DalviNia;
import io.dalvinia.core.InitializationStatus;
import io.dalvinia.core.Message;
import io.dalvinia.core.MessageUploadStatus;
import io.dalvinia.core.Settings;
import io.dalvinia.core.service.DalviNiaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A host app in a few lines, under Robolectric as the Android host: Android's part (the network,
 * the service that binding creates, an activity) and then the app's part (init, a delegate that
 * prints what it hears, one message sent). The server is the one at DALVINIA_HOST.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Set by the delegate when a send's outcome is known, whether Sent or Failed; runUntil polls
     * it.
     */
    private boolean sent;

    @Test
    public void run() throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();

        // Android's part.
        shadowOf(application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        // create() runs the service's onCreate only; the service is never started.
        DalviNiaService service = Robolectric.buildService(DalviNiaService.class).create().get();
        // Robolectric hands this binder to any bindService for this component, so the library
        // talks to the service built above.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, DalviNiaService.class), service.onBind(null));

        // The app's part.
        Settings settings = new Settings("demo-app-token");
        // The host comes from the environment; if DALVINIA_HOST is unset, getenv gives null and
        // that is what is set.
        settings.setServiceHost(System.getenv("DALVINIA_HOST"));
        DalviNia.init(application, settings);
        Conversation conversation = DalviNia.getConversation();
        conversation.setDelegate(new Conversation.Delegate() {
            @Override
            public void onMessagesReceived(Conversation conversation, List<Message> messages) {
                System.out.println("onMessagesReceived: " + messages.size() + " message(s)");
            }

            @Override
            public void onUnreadCountChanged(Conversation conversation, int count) {
                System.out.println("onUnreadCountChanged: " + count);
            }

            @Override
            public void onMessageSent(Message message, MessageUploadStatus uploadStatus) {
                System.out.println("onMessageSent: " + message.getText() + " " + uploadStatus);
                sent = true;
            }

            @Override
            public void onInitializationStatusChanged(InitializationStatus status) {
                System.out.println("onInitializationStatusChanged: " + status);
            }
        });
        // The activity comes after init, as in an app that inits before its first screen.
        Robolectric.buildActivity(Activity.class).setup();

        // If Success never comes, runUntil returns after 30 s without failing, and the message is
        // still sent.
        runUntil(() -> DalviNia.getInitializationStatus() == InitializationStatus.Success);
        conversation.sendMessage(new Message("Hello from the example app"));
        // Returns on Sent and Failed alike; the printout below shows which one happened.
        runUntil(() -> sent);

        for (Message message : conversation.getMessages()) {
            System.out.println("message: " + message.getText() + " " + message.getUploadStatus());
        }
        // Only the library is destroyed here; the service built above is not.
        DalviNia.destroy();
    }

    /** Runs the main looper until the condition holds, for 30 seconds at most. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        // Each pass advances the looper 50 ms and sleeps 10 ms. The deadline is wall time, so 30 s
        // allow at most 3000 passes, up to 150 s of looper time. Unlike LibraryHost's await, it
        // just returns at the deadline instead of failing.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
