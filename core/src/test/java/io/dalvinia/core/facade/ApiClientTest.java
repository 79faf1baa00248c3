package io.dalvinia.core.facade;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Test
    public void thePollIntervalIsTheHeaderAsANumberOrZero() {
        ApiClient client = ApiClientFactory.createApiClient();
        assertEquals(30, client.parsePollInterval(Collections.singletonMap("Poll-Interval", "30")));
        assertEquals(0, client.parsePollInterval(Collections.singletonMap("Poll-Interval", "30s")));
        assertEquals(0, client.parsePollInterval(Collections.singletonMap("Poll-Interval", "")));
        assertEquals(0, client.parsePollInterval(Collections.emptyMap()));
        assertEquals(0, client.parsePollInterval(null));
    }
}
