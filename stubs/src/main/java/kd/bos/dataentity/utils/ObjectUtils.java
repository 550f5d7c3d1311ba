// Stand-in for the Cosmic platform's kd.bos.dataentity.utils.ObjectUtils: only what this product's plug-ins call.
package kd.bos.dataentity.utils;

public class ObjectUtils {}
