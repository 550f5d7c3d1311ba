// Stand-in for the Cosmic platform's kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource: only what this product's plug-ins call.
package kd.bos.entity.earlywarn.warn.plugin;

public interface IEarlyWarnDataSource {}
