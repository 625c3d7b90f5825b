/*
 * Pairs the inherited map with a HashMap from each key to the entry that the parent's put returns.
 * get and contains read that index, while putIfAbsent and remove change the parent and the index
 * together.
 */
package com.ads.push;

import java.util.HashMap;

public class MemoryCache<K, V> extends IterableMap<K, V> {

    public HashMap<K, IterableMap.Entry<K, V>> entries;

    public MemoryCache() {
        entries = new HashMap<>();
    }

    @Override
    public IterableMap.Entry<K, V> get(K key) {
        return entries.get(key);
    }

    public boolean contains(K key) {
        return entries.containsKey(key);
    }

    @Override
    public V putIfAbsent(K key, V value) {
        IterableMap.Entry<K, V> entry = get(key);

        // When the key is present, the stored value is returned and the parent is not touched.
        // Otherwise the value is added and null is returned.
        if (entry != null) {
            return entry.value;
        }

        entries.put(key, put(key, value));

        return null;
    }

    @Override
    public V remove(K key) {
        V result = super.remove(key);
        entries.remove(key);
        return result;
    }
}
