// Stand-in for the Cosmic platform's kd.bos.entity.earlywarn.EarlyWarnContext: only what this product's plug-ins call.
package kd.bos.entity.earlywarn;

public class EarlyWarnContext {}
