// Stand-in for the Cosmic platform's kd.bos.cache.CacheFactory: gives the platform's caches; its temp file cache keeps
// real files on this machine.
package kd.bos.cache;

import kd.bos.cache.tempfile.LocalTempFileCache;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new LocalTempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
