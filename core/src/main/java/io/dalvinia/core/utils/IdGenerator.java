package io.dalvinia.core.utils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Makes device ids.
 */
public final class IdGenerator {

    private IdGenerator() {
    }

    /**
     * A name-based id of the seed and the salt, without dashes; a null seed counts as empty.
     */
    public static String generate(String seed, String salt) {
        // A null seed gives the same id as an empty one.
        String name = (seed == null ? "" : seed) + ":" + salt;
        // Name-based UUID: same inputs, same id, 32 hex characters.
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
