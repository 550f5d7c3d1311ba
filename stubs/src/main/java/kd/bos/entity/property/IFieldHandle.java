// Stand-in for the Cosmic platform's kd.bos.entity.property.IFieldHandle: only what this product's plug-ins call.
package kd.bos.entity.property;

public interface IFieldHandle {}
