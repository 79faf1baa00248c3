/*
 * Robolectric tests of the library lifecycle. They check that init reaches Success and destroy
 * clears the settings and status, that an unknown token is reported as InvalidToken and an empty
 * one as Error, that the service is active only while an activity is started, and that a second
 * init restores the saved app user and messages before any server answers.
 */
package io.dalvinia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InitializationTest extends LibraryHost {

    @Test
    public void initReachesSuccessAndDestroyForgetsIt() {
        Conversation conversation = start();
        assertEquals(InitializationStatus.Success, DalviNia.getInitializationStatus());
        assertEquals(TOKEN, DalviNia.getSettings().getAppToken());
        assertSame(conversation, DalviNia.getConversation());

        DalviNia.destroy();
        assertNull(DalviNia.getSettings());
        assertNull(DalviNia.getInitializationStatus());
    }

    @Test
    public void unknownTokenIsInvalidAndEmptyTokenAnError() throws ReflectiveOperationException {
        init("no-such-token");
        awaitHeard("status InvalidToken");
        DalviNia.destroy();

        // Rebuilding the host gives the empty-token init a fresh start. Clearing heard keeps the
        // earlier status from satisfying the next wait.
        tearDownHost();
        setUpHost();
        heard.clear();
        init("");
        awaitHeard("status Error");
    }

    @Test
    public void serviceIsActiveOnlyWhileAnActivityIsStarted() {
        init(TOKEN);
        ActivityController<Activity> activity = startActivity();
        awaitHeard("status Success");
        assertTrue(service.isActive());

        // Stopping the only started activity makes the service inactive, and starting it again
        // makes it active.
        activity.stop();
        assertFalse(service.isActive());
        activity.start();
        assertTrue(service.isActive());
    }

    @Test
    public void secondInitGetsTheSavedStateBeforeTheServerAnswers() throws ReflectiveOperationException {
        Conversation conversation = start();
        conversation.sendMessage(new Message("kept on the device"));
        awaitHeard("sent kept on the device Sent");
        String appUserId = DalviNia.getController().getAppUserId();
        DalviNia.destroy();

        tearDownHost();
        setUpHost();
        // No server answers this time: what comes back can only come from the device.
        Settings settings = new Settings(TOKEN);
        settings.setServiceHost("localhost:1");
        DalviNia.init(application, settings);
        // Runs the queued main-looper work so the restored state is in place before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(appUserId, DalviNia.getController().getAppUserId());
        assertEquals(1, DalviNia.getConversation().getMessages().size());
        assertEquals("kept on the device", DalviNia.getConversation().getMessages().get(0).getText());
    }
}
