// Stand-in for the Cosmic platform's kd.bos.dataentity.metadata.IDataEntityProperty: only what this product's plug-ins call.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {}
