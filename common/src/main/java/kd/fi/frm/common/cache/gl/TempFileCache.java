/*
 * Delegates to the platform temporary file cache, saving a stream or byte array under a file name
 * with the given ttl and returning a URL for it.
 */
package kd.fi.frm.common.cache.gl;

import java.io.InputStream;

import kd.bos.cache.CacheFactory;

/**
 * @Description 临时文件缓存
 */
public class TempFileCache {

	private kd.bos.cache.TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

	public String saveAsUrl(String fileName, InputStream filestream, int ttl) {
		return cache.saveAsUrl(fileName, filestream, ttl);
	}

	public String saveAsUrl(String fileName, byte[] bytes, int ttl) {
		return cache.saveAsUrl(fileName, bytes, ttl);
	}

}
