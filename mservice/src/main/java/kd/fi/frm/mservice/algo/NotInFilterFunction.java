package kd.fi.frm.mservice.algo;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;

/**
 * Keeps the rows whose long field is not in the id set. The ids are copied, so later changes to
 * the caller's set do not reach the filter.
 */
public class NotInFilterFunction extends FilterFunction {

    private static final long serialVersionUID = -6286354725340412389L;

    private final Set<Long> ids;

    private final String filterKey;

    public NotInFilterFunction(final Set<Long> ids, final String filterKey) {
        this.ids = new HashSet<>(ids);
        this.filterKey = filterKey;
    }

    @Override
    public boolean test(Row row) {
        return !ids.contains(row.getLong(filterKey));
    }
}
