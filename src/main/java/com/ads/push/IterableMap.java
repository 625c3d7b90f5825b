/*
 * Wraps a LinkedHashMap of mutable Entry objects, so callers get the entry itself and can change
 * its value in place. All three writing methods look up the existing entry first and only then
 * decide whether to create one, update it or drop it.
 */
package com.ads.push;

import java.util.LinkedHashMap;

/**
 * Keyed entries kept in insertion order. Entries are found through {@link #get}, so a subclass that
 * overrides it serves put, putIfAbsent and remove too.
 */
public class IterableMap<K, V> {

    public static class Entry<K, V> {
        public final K key;
        public V value;

        public Entry(K key, V value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Maps each key to its single Entry. Because put updates an existing entry in place instead of
     * putting it again, overwriting a value keeps the key's first insertion position.
     */
    private final LinkedHashMap<K, Entry<K, V>> map = new LinkedHashMap<>();

    public Entry<K, V> get(K key) {
        return map.get(key);
    }

    /**
     * Sets the key's value and returns its entry.
     */
    public Entry<K, V> put(K key, V value) {
        Entry<K, V> entry = get(key);
        if (entry == null) {
            entry = new Entry<>(key, value);
            map.put(key, entry);
        } else {
            entry.value = value;
        }
        return entry;
    }

    /**
     * Returns the earlier value, or puts the value and returns null.
     */
    public V putIfAbsent(K key, V value) {
        // A stored null value counts as present here. putIfAbsent then returns null without
        // replacing it, just as it does after a fresh put.
        Entry<K, V> entry = get(key);
        if (entry != null) {
            return entry.value;
        }
        put(key, value);
        return null;
    }

    /**
     * Returns the removed value, or null when the key had none.
     */
    public V remove(K key) {
        // An absent key returns null and leaves the map untouched.
        Entry<K, V> entry = get(key);
        if (entry == null) {
            return null;
        }
        map.remove(key);
        return entry.value;
    }
}
