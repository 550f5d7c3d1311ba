// Stand-in for the Cosmic platform's kd.bos.cache.DistributeSessionlessCache: a shared string cache of a region;
// values put with a timeout expire after it.
package kd.bos.cache;

public interface DistributeSessionlessCache {

    void put(String key, String value);

    void put(String key, String value, int timeoutSeconds);

    String get(String key);

    void remove(String key);

    boolean contains(String key);
}
