package io.dalvinia.core.utils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners that can be added while others are being notified.
 */
public class ObserverList<T> extends CopyOnWriteArrayList<T> {
}
