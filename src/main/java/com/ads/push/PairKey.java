package com.ads.push;

/**
 * A name and index pair, usable as a key in a {@link java.util.Map}.
 */
public class PairKey {

    /**
     * The Pair's name.
     */
    public final String name;

    /**
     * The Pair's index.
     */
    public final int index;

    /**
     * Create a Pair with the given values.
     *
     * @param name  The Pair's name.
     * @param index The Pair's index.
     */
    public PairKey(String name, int index) {
        this.name = name;
        this.index = index;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PairKey)) return false;

        PairKey pairKey = (PairKey) o;

        // Two keys are equal only when both index and name match; a null name throws in equals and
        // hashCode.
        if (index != pairKey.index) return false;
        if (!name.equals(pairKey.name)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. With a name hash of h and index 2, the result is 31*h+2.
        int result = name.hashCode();
        result = 31 * result + index;
        return result;
    }
}
