// Stand-in for the Cosmic platform's kd.bos.dataentity.entity.OrmLocaleValue: the multi-language value a stored
// entity field holds (what getValue/get return for a multi-language field).
package kd.bos.dataentity.entity;

import java.util.Map;

public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    public static OrmLocaleValue of(Object value) {
        OrmLocaleValue v = new OrmLocaleValue();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                v.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        } else if (value != null) {
            v.setLocaleValue(String.valueOf(value));
        }
        return v;
    }
}
