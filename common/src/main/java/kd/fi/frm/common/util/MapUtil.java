/*
 * Map helpers: emptiness checks that treat null as empty, presized HashMap or LinkedHashMap
 * factories, an in-place merge of String-to-Set<Long> maps, conversion of list-valued maps to
 * set-valued maps, and expansion of a LongBitSet into a Set<Long>. str2SetMap parses JSON into a
 * map of lists and passes it to list2SetMap.
 */
package kd.fi.frm.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.bitset.LongBitSet;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.StringUtils;

public class MapUtil {

    public final static int DEFAULT_INITIAL_CAPACITY = 16;
    public final static float DEFAULT_LOAD_FACTOR = 0.75f;

    public static boolean isEmpty(Map<?, ?> map) {
        return null == map || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return null != map && false == map.isEmpty();
    }

    /**
     * @param <K> key的类型
     * @param <V> value的类型
     * @return HashMap对象
     */
    public static <K, V> HashMap<K, V> newHashMap() {
        return newHashMap(DEFAULT_INITIAL_CAPACITY);
    }

    /**
     * @param size     初始大小,由于默认负载因子0.75,传入的size会实际初始大小为size / 0.75 + 1
     * @param isLinked LinkedHashMap
     * @param <K>      key的类型
     * @param <V>      value的类型
     * @return HashMap对象
     */
    public static <K, V> HashMap<K, V> newHashMap(int size, boolean isLinked) {
        // Capacity is size / 0.75 + 1 so that size entries fit without a resize; for example, 16
        // gives (int) 21.33 + 1 = 22, which HashMap rounds up to a table of 32.
        int initialCapacity = (int) (size / DEFAULT_LOAD_FACTOR) + 1;
        // The LinkedHashMap is returned as its superclass HashMap and keeps insertion order.
        return isLinked ? new LinkedHashMap<K, V>(initialCapacity) : new HashMap<K, V>(initialCapacity);
    }

    /**
     * @param size 初始大小,由于默认负载因子0.75,传入的size会实际初始大小为size / 0.75 + 1
     * @param <K>  key的类型
     * @param <V>  value的类型
     * @return HashMap对象
     */
    public static <K, V> HashMap<K, V> newHashMap(int size) {
        return newHashMap(size, false);
    }

    /**
     * @param isLinked LinkedHashMap
     * @param <K>      key的类型
     * @param <V>      value的类型
     * @return HashMap对象
     */
    public static <K, V> HashMap<K, V> newHashMap(boolean isLinked) {
        return newHashMap(DEFAULT_INITIAL_CAPACITY, isLinked);
    }

    /**
     * Merges src into dest in place. A key already in dest has its set extended, and a missing key
     * gets a fresh HashSet, so dest never holds src's set objects. For example, dest {a:[1]} and
     * src {a:[2], b:[3]} give {a:[1,2], b:[3]}.
     */
    public static void addAll(Map<String, Set<Long>> dest, Map<String, Set<Long>> src) {
        Set<Long> destSet = null;
        for (Map.Entry<String, Set<Long>> srcEntry : src.entrySet()) {

            destSet = dest.get(srcEntry.getKey());
            if (destSet == null) {
                destSet = new HashSet<>();
                dest.put(srcEntry.getKey(), destSet);
            }
            destSet.addAll(srcEntry.getValue());
        }
    }

    public static Map<String, Set<Object>> list2SetMap(Map<String, List<Object>> listMap) {
        // Each list is deduplicated into a HashSet, so [1, 1, 2] becomes {1, 2} and list order is
        // lost.
        Map<String, Set<Object>> setMap = new HashMap<>(listMap.size());
        //list转set
        for (Map.Entry<String, List<Object>> entry : listMap.entrySet()) {
            List<Object> value = entry.getValue();
            Set<Object> set = new HashSet<>(value.size());
            set.addAll(value);
            setMap.put(entry.getKey(), set);
        }

        return setMap;

    }

    public static Map<String, Set<Object>> str2SetMap(String str) {
        Map<String, List<Object>> listMap = new HashMap<>(2);
        if (StringUtils.isNotEmpty(str)) {
            // The JSON is parsed as a raw Map whose values list2SetMap expects to be lists; a null
            // or empty string yields an empty result map.
            listMap = SerializationUtils.fromJsonString(str, Map.class);
        }

        return MapUtil.list2SetMap(listMap);
    }

    public static Set<Long> bitSetMap2Set(LongBitSet bitSet) {
        // A null bit set gives an empty set rather than null.
        if (bitSet == null) {
            return new HashSet<>(0);
        }
        Set<Long> idSet = new HashSet<>();
        // The iterator yields each set bit position as a Long, so the result holds one id per set
        // bit.
        Iterator<Long> it = bitSet.iterator();
        while (it.hasNext()) {
            idSet.add(it.next());
        }
        return idSet;
    }
}
