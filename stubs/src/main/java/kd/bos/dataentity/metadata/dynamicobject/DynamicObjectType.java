// Stand-in for the Cosmic platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: only what this product's plug-ins call.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {}
