package io.dalvinia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.dalvinia.core.facade.ApiClient;
import io.dalvinia.core.facade.ApiClientFactory;
import io.dalvinia.core.facade.ClientFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest extends LibraryHost {

    @Test
    public void sendCreatesTheConversationAndStoresTheMessage() {
        Conversation conversation = start();
        Message message = new Message("Hello there");
        conversation.sendMessage(message);

        // The delegate reports uploads as "sent <text> <status>", the format LibraryHost records.
        awaitHeard("sent Hello there Sent");
        assertEquals(MessageUploadStatus.Sent, message.getUploadStatus());
        assertEquals(1, conversation.getMessages().size());
        assertTrue(served("\"text\":\"Hello there\"") >= 1);
    }

    @Test
    public void messagesQueuedBeforeTheConversationExistsAreSentInOrder() {
        Conversation conversation = start();
        conversation.sendMessage(new Message("first"));
        conversation.sendMessage(new Message("second"));

        // Waits on the second message first, and the index check then proves the first was sent
        // earlier.
        awaitHeard("sent second Sent");
        awaitHeard("sent first Sent");
        assertTrue(heard.indexOf("sent first Sent") < heard.indexOf("sent second Sent"));
    }

    @Test
    public void blankAndAlreadySentMessagesAreIgnored() {
        Conversation conversation = start();
        // Empty and whitespace-only texts are dropped. Resending an already sent message adds
        // nothing, so the size stays 1.
        conversation.sendMessage(new Message(""));
        conversation.sendMessage(new Message("   "));
        Message sent = new Message("once");
        conversation.sendMessage(sent);
        awaitHeard("sent once Sent");

        conversation.sendMessage(sent);
        assertEquals(1, conversation.getMessages().size());
    }

    @Test
    public void aRuleMessageArrivesAndCanBeMarkedRead() {
        Conversation conversation = start();
        DalviNia.track("upgraded");

        await(() -> received.size() == 1, "the rule's message arrived");
        Message message = received.get(0);
        assertEquals("Thanks for upgrading! Tell us how it goes.", message.getText());
        assertEquals(MessageUploadStatus.NotUserMessage, message.getUploadStatus());
        assertEquals(1, conversation.getUnreadCount());
        assertTrue(heard.contains("unread 1"));

        // Cleared so the assertion below shows that markAsRead causes exactly one unread callback.
        heard.clear();
        conversation.markAsRead(message);
        assertTrue(message.isRead());
        assertEquals(0, conversation.getUnreadCount());
        assertEquals("[unread 0]", heard.toString());
    }

    @Test
    public void aReplyArrivesLiveThroughTheServicesMonitor() {
        Conversation conversation = start();
        conversation.sendMessage(new Message("hello"));
        awaitHeard("sent hello Sent");
        io.dalvinia.core.model.Conversation record = service.getConversation();
        // The monitor's Faye subscription to this conversation's channel shows up once in the
        // server log.
        await(() -> served("FAYE /meta/subscribe /conversations/" + record.getId()) == 1, "the monitor subscribed");
        // Half a second of wall time lets the subscription connect before the reply is sent.
        long until = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > until, "the monitor is connected");

        // The support team answers through the API; while the monitor is connected nothing polls.
        ApiClient support = ClientFactory.getApiClient();
        // A separate client holding the app token plays the support side.
        support.setAppToken(TOKEN);
        support.setHost(System.getenv("DALVINIA_HOST"));
        support.sendMessage(record, ApiClientFactory.createCodec().decode(
                "{\"authorId\":\"support\",\"text\":\"We are here\"}", io.dalvinia.core.model.Message.class), null);

        await(() -> received.size() == 1, "the reply arrived");
        assertEquals("We are here", received.get(0).getText());
        assertEquals(1, conversation.getUnreadCount());
    }

    @Test
    public void markAllAsReadClearsTheCount() {
        Conversation conversation = start();
        DalviNia.track("upgraded");
        await(() -> conversation.getUnreadCount() == 1, "one unread message");

        // Cleared so that markAllAsRead is seen to produce exactly one callback, with a count of
        // 0.
        heard.clear();
        conversation.markAllAsRead();
        assertEquals(0, conversation.getUnreadCount());
        assertEquals("[unread 0]", heard.toString());
    }
}
