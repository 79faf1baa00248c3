/*
 * Exercises ApiClient and its OkHttp transport without the server: parsing of the Poll-Interval
 * header, and a response whose body the peer cuts short. The second test plays the peer on a
 * loopback socket and waits for the transport's callback while advancing the main looper.
 */
package io.dalvinia.core.facade;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.dalvinia.core.facade.impl.OkHttpTransport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Test
    public void thePollIntervalIsTheHeaderAsANumberOrZero() {
        ApiClient client = ApiClientFactory.createApiClient();
        // Only a plain integer counts; "30s", an empty value, a missing header and a null map all
        // give 0.
        assertEquals(30, client.parsePollInterval(Collections.singletonMap("Poll-Interval", "30")));
        assertEquals(0, client.parsePollInterval(Collections.singletonMap("Poll-Interval", "30s")));
        assertEquals(0, client.parsePollInterval(Collections.singletonMap("Poll-Interval", "")));
        assertEquals(0, client.parsePollInterval(Collections.emptyMap()));
        assertEquals(0, client.parsePollInterval(null));
    }

    @Test
    public void aConnectionDroppedWhileTheBodyIsReadStillAnswers() throws Exception {
        // Port 0 picks a free port; a backlog of 1 is enough for the single request.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    // Reads header lines up to the blank one that ends them.
                    while (!request.readLine().isEmpty()) {
                        // The request has no body: its headers end at the blank line.
                    }
                    // Declares 100 body bytes but sends five; closing the socket then ends the
                    // body early.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"cut"
                            .getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            peer.start();

            // A one-slot array lets the callback lambda store the status; 0 means it hasn't been
            // called yet.
            int[] status = {0};
            new OkHttpTransport(ApiClientFactory.createCodec()).postFormWithQuery(
                    "http://127.0.0.1:" + server.getLocalPort() + "/api/appboot", Collections.emptyMap(), null,
                    (statusCode, headers, body) -> status[0] = statusCode);

            long deadline = System.currentTimeMillis() + 10000;
            // Advances the main looper so a callback posted there can run, for at most 10 s.
            while (status[0] == 0 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }
            // The cut body is expected to reach the callback as status 408 rather than as an
            // exception.
            assertEquals(408, status[0]);
            peer.join();
        }
    }
}
