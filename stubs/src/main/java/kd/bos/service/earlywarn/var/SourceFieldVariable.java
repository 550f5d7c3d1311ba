// Stand-in for the Cosmic platform's kd.bos.service.earlywarn.var.SourceFieldVariable: only what this product's plug-ins call.
package kd.bos.service.earlywarn.var;

public class SourceFieldVariable {}
