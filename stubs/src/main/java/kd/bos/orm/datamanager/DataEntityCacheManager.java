// Stand-in for the Cosmic platform's kd.bos.orm.datamanager.DataEntityCacheManager: only what this product's plug-ins call.
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {}
