/*
 * Checks ConversationMonitor against the server at DALVINIA_HOST. Built from the running session's
 * ids, the monitor connects and receives the next message the conversation sends. Its builder
 * returns null whenever a field is left out.
 */
package io.dalvinia.core.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.dalvinia.core.Conversation;
import io.dalvinia.core.LibraryHost;
import io.dalvinia.core.Message;
import io.dalvinia.core.model.Message.MessageStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConversationMonitorTest extends LibraryHost {

    @Test
    public void aMessagePostedToTheConversationReachesTheMonitor() {
        // The first send must report Sent before the service's app user and conversation ids are
        // read for the builder.
        Conversation conversation = start();
        conversation.sendMessage(new Message("first"));
        awaitHeard("sent first Sent");

        List<io.dalvinia.core.model.Message> live = new ArrayList<>();
        ConversationMonitor monitor = new ConversationMonitorBuilder()
                .setAppToken(TOKEN)
                .setAppUserId(service.getAppUserId())
                .setConversationId(service.getConversation().getId())
                .setHost(System.getenv("DALVINIA_HOST"))
                .setDelegate(live::add)
                .build();
        monitor.resume();
        // isConnected is polled while the main looper runs.
        await(monitor::isConnected, "the monitor connected");

        conversation.sendMessage(new Message("live"));
        // Only the message sent after connecting is expected; "first" went out before.
        await(() -> live.size() == 1, "the message arrived live");
        assertEquals("live", live.get(0).getText());
        // A message arriving live is expected to be unread.
        assertEquals(MessageStatus.StatusUnread, live.get(0).getStatus());

        monitor.disconnect();
        // disconnect is expected to clear the connected state at once, without running the looper.
        assertEquals(false, monitor.isConnected());
    }

    @Test
    public void theBuilderRefusesWhatIsMissing() {
        String[] names = {"appToken", "appUserId", "conversationId", "host", "delegate"};
        // Each pass sets every field but the one named, so each of the five must be required on
        // its own.
        for (String missing : names) {
            ConversationMonitorBuilder builder = new ConversationMonitorBuilder();
            if (!missing.equals("appToken")) builder.setAppToken("token");
            if (!missing.equals("appUserId")) builder.setAppUserId("user");
            if (!missing.equals("conversationId")) builder.setConversationId("conversation");
            if (!missing.equals("host")) builder.setHost("localhost");
            if (!missing.equals("delegate")) builder.setDelegate(message -> { });
            assertNull(missing, builder.build());
        }
    }
}
