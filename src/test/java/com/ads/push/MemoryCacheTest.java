/*
 * Checks that MemoryCache keeps the first value for a key, finds entries through an equal but
 * distinct PairKey, and removes them.
 */
package com.ads.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MemoryCacheTest {

    @Test
    public void keepsFirstValueFindsEqualKeysAndRemoves() {
        MemoryCache<PairKey, String> cache = new MemoryCache<>();

        // Each call builds a new PairKey, so these lookups pass only if keys are compared by value
        // rather than by identity.
        assertNull(cache.putIfAbsent(new PairKey("efs", 1), "first"));
        // The second putIfAbsent returns the stored first value and leaves it in place.
        assertEquals("first", cache.putIfAbsent(new PairKey("efs", 1), "second"));

        assertEquals("first", cache.get(new PairKey("efs", 1)).value);
        assertTrue(cache.contains(new PairKey("efs", 1)));
        assertNull(cache.get(new PairKey("efs", 2)));
        assertFalse(cache.contains(new PairKey("efs", 2)));

        assertEquals("first", cache.remove(new PairKey("efs", 1)));
        assertNull(cache.get(new PairKey("efs", 1)));
        assertFalse(cache.contains(new PairKey("efs", 1)));
        // Removing an absent key returns null rather than throwing.
        assertNull(cache.remove(new PairKey("efs", 1)));
    }
}
