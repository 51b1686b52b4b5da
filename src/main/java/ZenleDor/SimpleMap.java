/*
 * Small map contract with put, get, clear and views of keys and values.
 */
package ZenleDor;

import java.util.Collection;

/**
 * Minimal map abstraction.
 */
interface SimpleMap<K, V> {
    V put(K key, V value);

    V get(Object key);

    Collection<V> values();

    Collection<K> keys();

    void clear();
}
