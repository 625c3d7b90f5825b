/*
 * Holds a public, mutable map from string keys to integer counts, starting empty.
 */
package com.ads.push;

import java.util.HashMap;
import java.util.Map;

public class CountHolder {

    public Map<String, Integer> counts;

    public CountHolder()
    {
        counts = new HashMap<>();
    }
}
