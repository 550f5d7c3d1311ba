package kd.epm.eb.common.ebcommon.common.json;

import java.util.Map;

public class JSONObject extends com.alibaba.fastjson.JSONObject {

    private static final long serialVersionUID = 1L;

    public JSONObject() {
        super();
    }

    public JSONObject(Map<String, Object> map) {
        super(map);
    }

    @Override
    public JSONObject fluentPut(String key, Object value) {
        put(key, value);
        return this;
    }
}
