/*
 * Checks retryMessage: a send that failed while the server was unreachable goes out again once the
 * host is restored. A message already sent is refused.
 */
package io.dalvinia.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import io.dalvinia.core.Conversation;
import io.dalvinia.core.LibraryHost;
import io.dalvinia.core.Message;
import io.dalvinia.core.MessageUploadStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetryTest extends LibraryHost {

    @Test
    public void aFailedMessageIsSentAgainByRetry() {
        Conversation conversation = start();
        conversation.sendMessage(new Message("first"));
        awaitHeard("sent first Sent");

        // The server becomes unreachable.
        service.apiClient.setHost("localhost:1");
        Message failed = new Message("try again");
        conversation.sendMessage(failed);
        awaitHeard("sent try again Failed");
        // The message that went out first is refused with null.
        assertNull(conversation.retryMessage(conversation.getMessages().get(0)));

        service.apiClient.setHost(System.getenv("DALVINIA_HOST"));
        Message retried = conversation.retryMessage(failed);
        assertNotNull(retried);
        awaitHeard("sent try again Sent");
        assertEquals(MessageUploadStatus.Sent, retried.getUploadStatus());
        // The retried message stays one entry: two in all, not three.
        assertEquals(2, conversation.getMessages().size());
    }
}
