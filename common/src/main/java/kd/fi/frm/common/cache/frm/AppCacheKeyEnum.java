package kd.fi.frm.common.cache.frm;

/**
 * 缓存
 */
public enum AppCacheKeyEnum {
    //所有任务完成标志
    allFinish;
}
