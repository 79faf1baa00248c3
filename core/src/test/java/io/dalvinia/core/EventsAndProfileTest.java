/*
 * End-to-end tests that run against a live server through LibraryHost. They check that a rule
 * event reaches the per-user event endpoint once and brings its message, and that other events are
 * sent once with a PUT to the event endpoint. They also check that an event the server rejected is
 * not sent again by a later service for the same userId, and that profile fields and custom
 * properties sync, including a change made before init.
 */
package io.dalvinia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EventsAndProfileTest extends LibraryHost {

    private String userEvent() {
        // Built from the current controller's app user id, so it can only be called after init.
        return "POST /api/appusers/" + DalviNia.getController().getAppUserId() + "/event";
    }

    @Test
    public void aRuleEventBringsItsMessageAndIsSentOnce() {
        start();
        DalviNia.track("upgraded");
        // "upgraded" is a rule event, so its first track brings exactly one message.
        await(() -> received.size() == 1, "the rule's message arrived");

        DalviNia.track("upgraded");
        await(() -> served(userEvent()) >= 1, "the event reached the server");
        // The second track leaves the per-user POST count at one.
        assertEquals(1, served(userEvent()));
        // skt-appboot is named by no rule of this app, so it never reaches the server.
        assertEquals(0, served("skt-appboot"));
    }

    @Test
    public void otherEventsGoOnceToTheEventEndpoint() {
        start();
        DalviNia.track("opened-help");
        DalviNia.track("opened-help");
        // Tracking the same event twice still yields a single PUT.
        await(() -> served("PUT /api/event {\"name\":\"opened-help\"}") == 1, "the event reached the server");
        assertEquals(1, served("PUT /api/event {\"name\":\"opened-help\"}"));
    }

    @Test
    public void aRejectedRuleEventIsNotSentAgain() throws ReflectiveOperationException {
        // The nanoTime suffix keeps the userId unique, so the server holds no state for it from
        // earlier test runs.
        String userId = "returning-user-" + System.nanoTime();
        String[] appUserIds = new String[2];
        for (int run = 0; run < 2; run++) {
            // The second pass rebuilds the host like a fresh process but with the same userId.
            // Each pass expects its own POST, so the count goes from 1 to 2.
            if (run == 1) {
                tearDownHost();
                setUpHost();
            }
            Settings settings = new Settings(TOKEN);
            settings.setServiceHost(System.getenv("DALVINIA_HOST"));
            settings.setUserId(userId);
            DalviNia.init(application, settings);
            await(() -> DalviNia.getInitializationStatus() == InitializationStatus.Success, "Success");
            appUserIds[run] = DalviNia.getController().getAppUserId();
            DalviNia.track("upgraded");
            long expected = run + 1;
            await(() -> served(userEvent()) == expected, "the event reached the server");
        }
        // The same userId must resolve to the same app user on both passes.
        assertEquals(appUserIds[0], appUserIds[1]);

        // The second service got skterror 1 back, so it keeps the event from the server.
        waitOneSecond();
        DalviNia.track("upgraded");
        waitOneSecond();
        // Still 2, so the third track after the restart sent nothing.
        assertEquals(2, served(userEvent()));
    }

    @Test
    public void profileChangesReachTheServer() {
        start();
        User user = User.getCurrentUser();
        user.setEmail("ada@example.com");
        user.setFirstName("Ada");
        user.setLastName("Lovelace");
        // Date(0) is the epoch, so it must come out as 1970-01-01T00:00:00.000Z in UTC.
        user.setSignedUpAt(new Date(0));
        user.addProperties(Collections.singletonMap("plan", "premium"));

        await(() -> served("\"email\":\"ada@example.com\"") == 1, "the profile reached the server");
        // Takes the first logged request that carries the email and expects it to be the PUT to
        // the current app user.
        String put = serverLog().stream().filter(line -> line.contains("ada@example.com")).findFirst().get();
        assertEquals(true, put.startsWith("PUT /api/appusers/" + DalviNia.getController().getAppUserId()));
        assertEquals(true, put.contains("\"signedUpAt\":\"1970-01-01T00:00:00.000Z\""));
        // First and last names travel as givenName and surname.
        assertEquals(true, put.contains("\"givenName\":\"Ada\",\"surname\":\"Lovelace\""));
        assertEquals(true, put.contains("\"plan\":\"premium\""));
    }

    @Test
    public void aProfileChangeMadeBeforeInitReachesTheServer() {
        User.getCurrentUser().setEmail("early@example.com");
        // The retry finds no controller yet, as when the app sets the profile before init.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        start();
        await(() -> served("\"email\":\"early@example.com\"") == 1, "the profile reached the server");
    }

    @Test
    public void addPropertiesSkipsLongKeysCutsLongTextsAndRemovesNulls() {
        start();
        // With a 900-character text, the 101-character key is skipped and bio is cut to 800. The
        // Date becomes ISO text, the list its "[a, b]" form and 36 the string "36". That leaves
        // four properties: bio, joined, tags and age.
        char[] longText = new char[900];
        Arrays.fill(longText, 'x');
        Map<String, Object> properties = new HashMap<>();
        properties.put(new String(longText, 0, 101), "skipped");
        properties.put("bio", new String(longText));
        properties.put("joined", new Date(0));
        properties.put("tags", Arrays.asList("a", "b"));
        properties.put("age", 36);
        User.getCurrentUser().addProperties(properties);

        SessionController controller = DalviNia.getController();
        await(() -> controller.getUserProperty("bio") != null, "the properties were synced");
        assertEquals(800, controller.getUserProperty("bio").length());
        assertEquals("1970-01-01T00:00:00.000Z", controller.getUserProperty("joined"));
        assertEquals("[a, b]", controller.getUserProperty("tags"));
        assertEquals("36", controller.getUserProperty("age"));
        assertEquals(4, controller.getUser().getProperties().size());

        // A null value removes the property instead of storing null.
        User.getCurrentUser().addProperties(Collections.singletonMap("age", null));
        await(() -> controller.getUserProperty("age") == null, "the property was removed");
        assertNull(controller.getUser().getProperties().get("age"));
    }

    private static void waitOneSecond() {
        // Waits on the wall clock through await, so work on other threads can go on meanwhile.
        long until = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > until, "a second passed");
    }
}
