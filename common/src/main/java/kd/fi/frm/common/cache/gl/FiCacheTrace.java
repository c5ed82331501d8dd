package kd.fi.frm.common.cache.gl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

/**
 * 财务云-账簿-缓存追踪
 * 由配置项 fi.ai.ficachetrace 控制是否记录缓存变更日志
 */
public class FiCacheTrace {
	private static final Log log = LogFactory.getLog("fi");
	/**
	 * Starts true and is overwritten whenever the fi.ai.ficachetrace setting reports a new value.
	 */
	private static boolean enable = true;

	static {
		// The callback runs on configuration change, so tracing can be switched without a restart.
		ConfigurationUtil.observeBoolean("fi.ai.ficachetrace", enable, v -> enable = (Boolean) v);
	}

	/**
	 * 记录缓存变更日志
	 *
	 * @param index 索引
	 * @param action 缓存更新action
	 * @param msg 日志信息
	 */
	public static void logChangeCache(int index, String action, String msg) {
		if (enable) {
			// Line format is fixed as "fi.ai.ficachetrace:index=..|action=..|msg=..", which keeps
			// trace lines searchable by their prefix.
			log.info(String.format("fi.ai.ficachetrace:index=%s|action=%s|msg=%s", index, action, msg));
		}
	}
}
