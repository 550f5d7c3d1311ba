package kd.epm.eb.common.utils.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** The product's shared string cache: values by key, each kept until removed or until its time runs out. */
public class Cache {

    private static final Cache INSTANCE = new Cache();

    private final Map<String, Entry> values = new ConcurrentHashMap<>();

    private Cache() {
    }

    public static Cache get() {
        return INSTANCE;
    }

    public String get(String key) {
        Entry entry = key == null ? null : values.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expireAt > 0 && entry.expireAt < System.currentTimeMillis()) {
            values.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    public void set(String key, String value) {
        set(key, value, 0L, TimeUnit.MILLISECONDS);
    }

    /** Keeps the value for the time given (0: until removed). */
    public void set(String key, String value, long time, TimeUnit unit) {
        if (key == null) {
            return;
        }
        if (value == null) {
            values.remove(key);
            return;
        }
        values.put(key, new Entry(value, time > 0 ? System.currentTimeMillis() + unit.toMillis(time) : 0L));
    }

    public void remove(String key) {
        if (key != null) {
            values.remove(key);
        }
    }

    /** Removes every value whose key starts with the prefix. */
    public void removeByPrefix(String prefix) {
        if (prefix != null) {
            values.keySet().removeIf(key -> key.startsWith(prefix));
        }
    }

    private static final class Entry {
        private final String value;
        private final long expireAt;

        private Entry(String value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }
}
