// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.cache;

/** Settings of a local memory cache: timeout in seconds (0 = none) and the most items kept. */
public class CacheConfigInfo {
    private int timeout;
    private int maxItemSize;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }
}
