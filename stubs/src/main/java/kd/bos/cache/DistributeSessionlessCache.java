// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shared cache of one region holding strings, hashes (field to value) and lists under a key. */
public class DistributeSessionlessCache {
    /**
     * All regions, with their strings, hashes and lists, are kept in this process's memory, so
     * unlike the platform's distributed cache, nothing stored here is seen by other servers or
     * outlives the process.
     */
    private final Map<String, Object> data = new HashMap<>();

    public synchronized void put(String key, String value) {
        data.put(key, value);
    }

    public synchronized Object get(String key) {
        Object v = data.get(key);
        return v instanceof String ? v : null;
    }

    public synchronized boolean contains(String key) {
        return data.containsKey(key);
    }

    public synchronized void remove(String key) {
        data.remove(key);
    }

    public synchronized void put(String key, Map<String, String> values) {
        hash(key).putAll(values);
    }

    public synchronized void put(String key, String field, String value) {
        hash(key).put(field, value);
    }

    public synchronized String get(String key, String field) {
        Object v = data.get(key);
        return v instanceof Map ? ((Map<String, String>) v).get(field) : null;
    }

    public synchronized Map<String, String> getAll(String key) {
        Object v = data.get(key);
        return v instanceof Map ? new HashMap<>((Map<String, String>) v) : new HashMap<>();
    }

    public synchronized void remove(String key, String field) {
        Object v = data.get(key);
        if (v instanceof Map) {
            ((Map<?, ?>) v).remove(field);
        }
    }

    public synchronized void addList(String key, String[] values) {
        Object v = data.get(key);
        if (!(v instanceof List)) {
            data.put(key, v = new ArrayList<String>());
        }
        ((List<String>) v).addAll(Arrays.asList(values));
    }

    public synchronized String[] getList(String key) {
        Object v = data.get(key);
        return v instanceof List ? ((List<String>) v).toArray(new String[0]) : new String[0];
    }

    private Map<String, String> hash(String key) {
        Object v = data.get(key);
        if (!(v instanceof Map)) {
            data.put(key, v = new HashMap<String, String>());
        }
        return (Map<String, String>) v;
    }
}
