// Stand-in for the Cosmic platform's kd.bos.cache.TempFileCache: only what this product's plug-ins call.
package kd.bos.cache;

public class TempFileCache {}
