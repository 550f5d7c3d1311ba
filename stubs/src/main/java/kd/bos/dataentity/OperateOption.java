// Stand-in for the Cosmic platform's kd.bos.dataentity.OperateOption: only what this product's plug-ins call.
package kd.bos.dataentity;

public class OperateOption {}
