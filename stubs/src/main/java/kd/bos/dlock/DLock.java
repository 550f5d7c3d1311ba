// Stand-in for the Cosmic platform's kd.bos.dlock.DLock: only what this product's plug-ins call.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

/**
 * A lock on a key, shared by everything in this process. create(): held by the DLock object, so a second lock on
 * the same key waits even in the same thread; createReentrant(): held by the thread, which may take it again.
 */
public class DLock {
    private static final Map<String, Object> OWNERS = new HashMap<>();
    private static final Map<String, Integer> COUNTS = new HashMap<>();

    private final String key;
    private final boolean reentrant;

    private DLock(String key, boolean reentrant) {
        this.key = key;
        this.reentrant = reentrant;
    }

    public static DLock create(String key) {
        return new DLock(key, false);
    }

    public static DLock createReentrant(String key) {
        return new DLock(key, true);
    }

    /** The platform's fast (non-persistent) mode: nothing to change for an in-process lock. */
    public void fastMode() {
    }

    private Object owner() {
        return reentrant ? Thread.currentThread() : this;
    }

    /** Takes the lock, waiting up to the given milliseconds; false when another holder kept it. */
    public boolean tryLock(long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        synchronized (OWNERS) {
            while (OWNERS.containsKey(key) && OWNERS.get(key) != owner()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                try {
                    OWNERS.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            OWNERS.put(key, owner());
            COUNTS.merge(key, 1, Integer::sum);
            return true;
        }
    }

    /** Releases one hold, if this lock (or, reentrant, this thread) holds the key. */
    public void unlock() {
        synchronized (OWNERS) {
            if (OWNERS.get(key) != owner()) return;
            if (COUNTS.merge(key, -1, Integer::sum) <= 0) {
                OWNERS.remove(key);
                COUNTS.remove(key);
                OWNERS.notifyAll();
            }
        }
    }
}
