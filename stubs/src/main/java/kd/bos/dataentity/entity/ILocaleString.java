// Stand-in for the Cosmic platform's kd.bos.dataentity.entity.ILocaleString: only what this product's plug-ins call.
package kd.bos.dataentity.entity;

public interface ILocaleString {}
