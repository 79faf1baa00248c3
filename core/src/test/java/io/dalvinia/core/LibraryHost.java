package io.dalvinia.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import io.dalvinia.core.service.DalviNiaService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host app's part for the tests, as Android would: creates and binds the service, reports
 * the network connected and records what the conversation's delegate hears. The server is the
 * stand-in at DALVINIA_HOST.
 */
public abstract class LibraryHost {
    protected static final String TOKEN = "demo-app-token";

    protected Application application;
    protected ServiceController<DalviNiaService> serviceController;
    protected DalviNiaService service;
    /**
     * Delegate lines such as "sent hi Sent", "unread 1" and "status Success", in the order they
     * were heard.
     */
    protected final List<String> heard = new ArrayList<>();
    /**
     * Messages handed to the delegate, in arrival order.
     */
    protected final List<Message> received = new ArrayList<>();

    @Before
    public void setUpHost() {
        application = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        // Reports a connected Wi-Fi network, so the library sees itself online.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        serviceController = Robolectric.buildService(DalviNiaService.class).create();
        service = serviceController.get();
        // Binding to DalviNiaService then returns this instance's binder, so the library and the
        // tests share one service.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, DalviNiaService.class), service.onBind(null));
    }

    @After
    public void tearDownHost() throws ReflectiveOperationException {
        // Also called in the middle of a test, followed by setUpHost, to imitate a process
        // restart.
        serviceController.destroy();
        DalviNia.destroy();
        // The current user lives as long as the process; each test is a new process.
        Field currentUser = User.class.getDeclaredField("currentUser");
        currentUser.setAccessible(true);
        currentUser.set(null, null);
    }

    /** Calls DalviNia.init as an app does, with the stand-in as the service host. */
    protected Conversation init(String token) {
        Settings settings = new Settings(token);
        settings.setServiceHost(System.getenv("DALVINIA_HOST"));
        DalviNia.init(application, settings);
        Conversation conversation = DalviNia.getConversation();
        conversation.setDelegate(new Conversation.Delegate() {
            @Override
            public void onMessagesReceived(Conversation conversation, List<Message> messages) {
                received.addAll(messages);
                heard.add("received " + messages.size());
            }

            @Override
            public void onUnreadCountChanged(Conversation conversation, int count) {
                heard.add("unread " + count);
            }

            @Override
            public void onMessageSent(Message message, MessageUploadStatus uploadStatus) {
                heard.add("sent " + message.getText() + " " + uploadStatus);
            }

            @Override
            public void onInitializationStatusChanged(InitializationStatus status) {
                heard.add("status " + status);
            }
        });
        return conversation;
    }

    /** Inits, as an app does before its first activity, starts an activity and waits for Success. */
    protected Conversation start() {
        Conversation conversation = init(TOKEN);
        // Success is awaited only after an activity starts, as in a running app.
        startActivity();
        awaitHeard("status Success");
        return conversation;
    }

    protected ActivityController<Activity> startActivity() {
        return Robolectric.buildActivity(Activity.class).setup();
    }

    protected void awaitHeard(String line) {
        await(() -> heard.contains(line), "heard " + line + " in " + heard);
    }

    /** The lines of the requests that the stand-in served, as it printed them. */
    protected static List<String> serverLog() {
        try {
            return Files.readAllLines(Paths.get(System.getenv("DALVINIA_SERVER_LOG")));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    protected static long served(String request) {
        // Counts lines containing the fragment, so a short fragment can match unrelated requests.
        return serverLog().stream().filter(line -> line.contains(request)).count();
    }

    /** Runs the main looper, with its clock, until the condition holds; fails after 20 seconds. */
    protected static void await(BooleanSupplier condition, String what) {
        long deadline = System.currentTimeMillis() + 20000;
        // Each round idles 50 ms of looper time and sleeps 10 ms of real time, so both posted
        // tasks and network threads make progress.
        while (!condition.getAsBoolean()) {
            // The deadline is 20 seconds of wall time, not looper time.
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
