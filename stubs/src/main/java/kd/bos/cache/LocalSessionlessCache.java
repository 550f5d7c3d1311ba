// Stand-in for the Cosmic platform's shared cache server: one in-process map per region, with expiry.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class LocalSessionlessCache implements DistributeSessionlessCache {

    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    @Override
    public void put(String key, String value) {
        expiries.remove(key);
        values.put(key, value);
    }

    @Override
    public void put(String key, String value, int timeoutSeconds) {
        values.put(key, value);
        expiries.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
    }

    @Override
    public String get(String key) {
        Long expiry = expiries.get(key);
        if (expiry != null && expiry < System.currentTimeMillis()) {
            remove(key);
        }
        return values.get(key);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
        expiries.remove(key);
    }

    @Override
    public boolean contains(String key) {
        return get(key) != null;
    }
}
