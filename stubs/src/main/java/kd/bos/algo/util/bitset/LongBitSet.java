// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.algo.util.bitset;

import java.util.Iterator;
import java.util.TreeSet;

/** Set of long values; iterates in ascending order. */
public class LongBitSet {
    private final TreeSet<Long> bits = new TreeSet<>();

    LongBitSet() {
    }

    public void set(long value) {
        bits.add(value);
    }

    public boolean get(long value) {
        return bits.contains(value);
    }

    public Iterator<Long> iterator() {
        return bits.iterator();
    }
}
