// Stand-in for the Cosmic platform's kd.bos.service.earlywarn.var.IVariableMode: a variable of an early-warning formula.
package kd.bos.service.earlywarn.var;

public interface IVariableMode {
}
