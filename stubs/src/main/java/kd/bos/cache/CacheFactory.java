// Stand-in for the Cosmic platform's kd.bos.cache.CacheFactory: gives the platform's caches; its temp file cache keeps
// real files on this machine, its shared caches are in-process maps by region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.LocalTempFileCache;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new LocalTempFileCache();
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new LocalSessionlessCache());
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
