// Stand-in for the Cosmic platform's kd.bos.service.earlywarn.formula.EWFormulaHandler: only what this product's plug-ins call.
package kd.bos.service.earlywarn.formula;

public class EWFormulaHandler {}
