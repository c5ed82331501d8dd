// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.dataentity.entity;

import java.util.HashMap;

/** Values per locale ("zh_CN", "zh_TW", "en"); getLocaleValue() reads zh_CN, then en, then zh_TW. */
public class LocaleString extends HashMap<String, String> implements ILocaleString {

    public LocaleString() {
    }

    public LocaleString(String value) {
        put("zh_CN", value);
    }

    public String getLocaleValue() {
        String v = get("zh_CN");
        if (v == null) {
            v = get("en");
        }
        return v == null ? get("zh_TW") : v;
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public String getLocaleValue_zh_TW() {
        return get("zh_TW");
    }

    public String getLocaleValue_en() {
        return get("en");
    }

    public void setLocaleValue_zh_CN(String value) {
        put("zh_CN", value);
    }

    public void setLocaleValue_zh_TW(String value) {
        put("zh_TW", value);
    }

    public void setLocaleValue_en(String value) {
        put("en", value);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
