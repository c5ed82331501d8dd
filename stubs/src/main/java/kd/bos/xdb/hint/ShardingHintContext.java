// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.xdb.hint;

import java.util.Arrays;
import java.util.List;

/** Sharding hints for a table, set for the current thread. The single store is not sharded, so a hint changes no query. */
public class ShardingHintContext {
    private static final ThreadLocal<ShardingHintContext> CURRENT = new ThreadLocal<>();
    private final String table;
    private final List<HintCondition> conditions;

    private ShardingHintContext(String table, HintCondition[] conditions) {
        this.table = table;
        this.conditions = Arrays.asList(conditions);
    }

    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        ShardingHintContext ctx = new ShardingHintContext(table, conditions);
        CURRENT.set(ctx);
        return ctx;
    }

    /** The hint last set on this thread, or null. */
    public static ShardingHintContext get() {
        return CURRENT.get();
    }

    @Override
    public String toString() {
        return table + conditions;
    }
}
