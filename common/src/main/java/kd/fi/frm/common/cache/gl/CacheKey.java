/*
 * Builds cache key text: getCacheKey joins a module name and its arguments with '|', and the
 * getKey overloads join two values with '-'.
 */
package kd.fi.frm.common.cache.gl;

/**
 * @Description 缓存Key
 */
public class CacheKey {

	public static final String ACCSYS_BOOK_CACHE = "accsys-book-cache";

	public static final String ACCSYS_MAINVIEWORGBOOKTYPE = "accsys-mainvieworgbooktype-cache";
	public static final String ACCSYS_STATVIEWORGBOOKTYPE = "accsys-statvieworgbooktype-cache";
	public static final String CACHE_AI_VCHTEMPLATEKEY = "ai_vchtemplatecachekey";

	private String value;

	private CacheKey() {
		throw new IllegalStateException("Utility class");
	}

	private CacheKey(String value) {
		this.value = value;
	}

	/**
	 * For example getCacheKey(book, 1, 2) gives "book|1|2"; with no arguments the array is empty,
	 * so only "book" results.
	 */
	public static CacheKey getCacheKey(CacheModule prefix, Object... args) {
		if (args != null) {
			StringBuilder sb = new StringBuilder(prefix.name());
			for (Object arg : args) {
				sb.append('|').append(arg);
			}
			return new CacheKey(sb.toString());
		}
		return new CacheKey(prefix.name());
	}

	@Override
	public String toString() {
		return value;
	}
	
	public static String getKey(long orgId, long bookTypeId) {
		return orgId + "-" + bookTypeId;
	}

	public static String getKey(Object prefix, Object suffix) {
		return prefix + "-" + suffix;
	}

}
