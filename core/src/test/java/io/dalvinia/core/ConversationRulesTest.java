/*
 * Robolectric tests of the conversation rules. The tests decode model records from JSON and wrap
 * them in the core Conversation to check unread counting, the upload status of each message
 * status, when a retry is allowed, when two messages count as equal, how remote conversations
 * merge, and how a boot or config without an app user keeps the local one.
 */
package io.dalvinia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.dalvinia.core.facade.ApiClientFactory;
import io.dalvinia.core.model.AppBoot;
import io.dalvinia.core.model.AppConfig;
import io.dalvinia.core.model.Message.MessageStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConversationRulesTest {

    /**
     * Uses the API client's codec, so JSON keys such as _id map to fields just as they do in
     * server replies.
     */
    private static io.dalvinia.core.model.Message record(String json) {
        return ApiClientFactory.createCodec().decode(json, io.dalvinia.core.model.Message.class);
    }

    private static io.dalvinia.core.model.Message record(String id, MessageStatus status) {
        // A null id gives a record with no _id. Otherwise the status name serves as the id, which
        // keeps each record distinct.
        io.dalvinia.core.model.Message record = record(id == null ? "{\"text\":\"t\"}" : "{\"_id\":\"" + id + "\",\"text\":\"t\"}");
        record.setStatus(status);
        return record;
    }

    @Test
    public void unreadCountsUnreadAndNotifiedMessagesOnly() {
        io.dalvinia.core.model.Conversation record = new io.dalvinia.core.model.Conversation();
        // This adds one record per MessageStatus value, then a status-less record. The expected
        // list has seven entries, so the enum has six values. The first three map to Unsent,
        // Failed and Sent, and the rest, plus the null one, map to NotUserMessage.
        for (MessageStatus status : MessageStatus.values()) {
            record.getMessages().add(record(status.name(), status));
        }
        record.getMessages().add(record("no-status", null));
        Conversation conversation = new Conversation(record);

        assertEquals(3, conversation.getUnreadCount());
        assertEquals(Arrays.asList(MessageUploadStatus.Unsent, MessageUploadStatus.Failed, MessageUploadStatus.Sent,
                        MessageUploadStatus.NotUserMessage, MessageUploadStatus.NotUserMessage,
                        MessageUploadStatus.NotUserMessage, MessageUploadStatus.NotUserMessage),
                conversation.getMessages().stream().map(Message::getUploadStatus).collect(java.util.stream.Collectors.toList()));
        // Index 3 is the fourth status record and stays unread. Index 5, the sixth, counts as
        // read.
        assertFalse(conversation.getMessages().get(3).isRead());
        assertTrue(conversation.getMessages().get(5).isRead());
    }

    @Test
    public void onlyFailedMessagesAreRetried() {
        io.dalvinia.core.model.Conversation record = new io.dalvinia.core.model.Conversation();
        record.getMessages().add(record("unsent", MessageStatus.Unsent));
        record.getMessages().add(record("sent", MessageStatus.Sent));
        record.getMessages().add(record("theirs", MessageStatus.StatusUnread));
        Conversation conversation = new Conversation(record);

        for (Message message : conversation.getMessages()) {
            // None of an unsent, a sent or another author's message may be retried. The size check
            // at the end shows that no retry copy was added either.
            assertNull(conversation.retryMessage(message));
        }
        assertEquals(3, conversation.getMessages().size());
    }

    @Test
    public void equalMessagesShareTheIdThatOneOfThemKnows() {
        // The pending record has no _id. It equals the stored one through matching text, author
        // and received time, and it takes the id m1 from it.
        String local = "{\"text\":\"hi\",\"authorId\":\"u\",\"received\":12.5}";
        io.dalvinia.core.model.Message pending = record(local);
        io.dalvinia.core.model.Message stored = record("{\"_id\":\"m1\",\"text\":\"hi\",\"authorId\":\"u\",\"received\":12.5}");

        assertTrue(pending.equals(stored));
        assertEquals("m1", pending.getId());
        // Received times of 12.5 and 13 differ, so these are not equal. Without ids or times,
        // equal text and author are not enough. Different ids never match.
        assertFalse(record(local).equals(record("{\"text\":\"hi\",\"authorId\":\"u\",\"received\":13}")));
        assertFalse(record("{\"text\":\"hi\",\"authorId\":\"u\"}").equals(record("{\"text\":\"hi\",\"authorId\":\"u\"}")));
        assertFalse(record("{\"_id\":\"m1\"}").equals(record("{\"_id\":\"m2\"}")));
    }

    @Test
    public void mergeKeepsLocalMessagesAndAddsOnlyNewOnes() {
        io.dalvinia.core.model.Conversation local = new io.dalvinia.core.model.Conversation();
        // The local message with no id is not on the server. m1 is in both lists, and only m2 is
        // new.
        local.getMessages().add(record("{\"text\":\"not sent yet\",\"authorId\":\"u\",\"received\":1}"));
        local.getMessages().add(record("{\"_id\":\"m1\",\"text\":\"one\"}"));
        io.dalvinia.core.model.Conversation remote = ApiClientFactory.createCodec().decode(
                "{\"_id\":\"c1\",\"messages\":[{\"_id\":\"m1\",\"text\":\"one\"},{\"_id\":\"m2\",\"text\":\"two\"}]}",
                io.dalvinia.core.model.Conversation.class);

        local.merge(remote);

        // The merge takes the remote conversation's id. It keeps the local-only message first and
        // adds m2 once, without a second m1.
        assertEquals("c1", local.getId());
        assertEquals(Arrays.asList("not sent yet", "one", "two"),
                local.getMessages().stream().map(io.dalvinia.core.model.Message::getText).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void aBootOrConfigWithoutAnAppUserKeepsTheLocalOne() {
        // The local copy has an appUser but no appUserId. The remote copy has only appUserId, so
        // the merge must take the id and keep the email.
        String local = "{\"appUser\":{\"email\":\"ada@example.com\"}}";
        AppBoot boot = ApiClientFactory.createCodec().decode(local, AppBoot.class);
        boot.merge(ApiClientFactory.createCodec().decode("{\"appUserId\":\"u1\"}", AppBoot.class));
        assertEquals("u1", boot.getAppUserId());
        assertEquals("ada@example.com", boot.getAppUser().getEmail());

        AppConfig config = ApiClientFactory.createCodec().decode(local, AppConfig.class);
        config.merge(ApiClientFactory.createCodec().decode("{\"appUserId\":\"u1\"}", AppConfig.class));
        assertEquals("u1", config.getAppUserId());
        assertEquals("ada@example.com", config.getAppUser().getEmail());
    }
}
