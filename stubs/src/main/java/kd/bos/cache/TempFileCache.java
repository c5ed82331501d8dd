// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.cache;

import java.io.InputStream;

/** Keeps uploaded or generated files for ttl seconds and gives a URL to read them back. */
public interface TempFileCache {
    String saveAsUrl(String fileName, InputStream in, int ttl);

    String saveAsUrl(String fileName, byte[] bytes, int ttl);
}
