/*
 * Builds the per-organization dimension config key; for example, org 100 gives
 * "ai-fi-ai-dimconfig-100".
 */
package kd.fi.frm.common.cache.gl;

/**
 * @Description 线程缓存Key
 */
public class ThreadCacheKey {

    private ThreadCacheKey() {
		throw new IllegalStateException("Utility class");
    }
    
    /**
     * 组织维度缓存key格式
     */
    public static String getDimConfigIdKey(Object orgId) {
    	return "ai-fi-ai-dimconfig-" + orgId;
    }
}
