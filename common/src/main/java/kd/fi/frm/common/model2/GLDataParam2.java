/*
 * Common fetch parameter extending BaseGlDataParam with a currency id, a GLAccountConfig2 for
 * account-level assist settings and a map from each assist key to its index in detail amount rows.
 * Both object fields start non-null, so their getters return usable objects until a setter
 * replaces them.
 */
package kd.fi.frm.common.model2;

import java.util.HashMap;
import java.util.Map;

import kd.fi.frm.common.model.BaseGlDataParam;

/**
 * description: 公共取数参数，对账、余额分析等需要公共取数功能的业务，可直接或继承使用
 *
 */
public class GLDataParam2 extends BaseGlDataParam {

    /**
     * Primitive long, so an unset currency reads as 0.
     */
    private long currencyId;
    /**
     * 科目辅助属性配置
     */
    protected GLAccountConfig2 accountConfig = new GLAccountConfig2();
    /**
     * 明细金额中辅助项索引获取值，应由取数方法设置值
     */
    private Map<String, Integer> assistIndexMap = new HashMap<>();

    public GLAccountConfig2 getAccountConfig() {
        return accountConfig;
    }

    public void setAccountConfig(GLAccountConfig2 accountConfig) {
        this.accountConfig = accountConfig;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }
    public Map<String, Integer> getAssistIndexMap() {
        return assistIndexMap;
    }

    public void setAssistIndexMap(Map<String, Integer> assistIndexMap) {
        this.assistIndexMap = assistIndexMap;
    }
}
