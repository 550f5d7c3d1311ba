// Stand-in for the Cosmic platform's kd.bos.service.earlywarn.var.IVariableMode: only what this product's plug-ins call.
package kd.bos.service.earlywarn.var;

public interface IVariableMode {}
