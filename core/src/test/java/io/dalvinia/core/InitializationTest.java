package io.dalvinia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitializationTest extends LibraryHost {

    @Test
    public void initReachesSuccess() {
        start();
        assertEquals(InitializationStatus.Success, DalviNia.getInitializationStatus());
        assertEquals(TOKEN, DalviNia.getSettings().getAppToken());
        assertNotNull(DalviNia.getConversation());
    }
}
