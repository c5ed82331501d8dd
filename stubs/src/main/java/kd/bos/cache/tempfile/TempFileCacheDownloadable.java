// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.cache.tempfile;

import java.io.InputStream;

/** Reads back a file of the temp file cache by the configKey and id found in its URL. */
public interface TempFileCacheDownloadable {
    Content get(String configKey, String id);

    interface Content {
        InputStream getInputStream();
    }
}
