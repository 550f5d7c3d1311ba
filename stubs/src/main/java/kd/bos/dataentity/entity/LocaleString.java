// Stand-in for the Cosmic platform's kd.bos.dataentity.entity.LocaleString: texts by language code (zh_CN, en_US, ...);
// the current language is zh_CN, falling back to any non-empty text.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    public static final String CURRENT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String getLocaleValue() {
        String v = get(CURRENT_LANG);
        if (v != null && !v.isEmpty()) {
            return v;
        }
        for (String s : values()) {
            if (s != null && !s.isEmpty()) {
                return s;
            }
        }
        return v;
    }

    @Override
    public void setLocaleValue(String value) {
        put(CURRENT_LANG, value);
    }

    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
