// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.entity.cache;

/** Cache of one application; values are kept as JSON text and converted back to the class asked for. */
public interface IAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
