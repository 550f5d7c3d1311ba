// Part of the stand-in for the Cosmic platform's form runtime: the page cache of a view (string values by key; big
// objects too, kept apart).
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {

    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, String> bigObjects = new HashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void put(Map<String, String> map) {
        for (Map.Entry<String, String> e : map.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return new LinkedHashMap<>(values);
    }

    @Override
    public String getBigObject(String key) {
        return bigObjects.get(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        bigObjects.put(key, value);
    }

    @Override
    public void removeBigObject(String key) {
        bigObjects.remove(key);
    }
}
