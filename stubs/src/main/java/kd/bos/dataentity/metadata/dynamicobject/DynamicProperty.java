// Stand-in for the Cosmic platform's kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: only what this product's plug-ins call.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {}
