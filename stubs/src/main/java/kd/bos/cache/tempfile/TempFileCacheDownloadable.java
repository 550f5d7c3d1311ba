// Stand-in for the Cosmic platform's kd.bos.cache.tempfile.TempFileCacheDownloadable: only what this product's plug-ins call.
package kd.bos.cache.tempfile;

public class TempFileCacheDownloadable {}
