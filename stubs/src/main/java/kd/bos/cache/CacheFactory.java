// Stand-in for the Cosmic platform's kd.bos.cache.CacheFactory: only what this product's plug-ins call.
package kd.bos.cache;

public class CacheFactory {}
