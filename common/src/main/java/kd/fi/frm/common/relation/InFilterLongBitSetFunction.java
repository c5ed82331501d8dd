/*
 * Keeps a row only when the long value in the named column is set in the bit set;
 * DaptrackerService and FaService use it to filter ids in memory.
 */
package kd.fi.frm.common.relation;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.util.bitset.LongBitSet;

public class InFilterLongBitSetFunction extends FilterFunction {

    private final LongBitSet longBitSet;

    private final String filterKey;

    public InFilterLongBitSetFunction(final LongBitSet longBitSet, final String filterKey) {
        this.longBitSet = longBitSet;
        this.filterKey = filterKey;
    }

    @Override
    public boolean test(Row row) {
        long val = row.getLong(filterKey);
        return longBitSet.get(val);
    }
}
