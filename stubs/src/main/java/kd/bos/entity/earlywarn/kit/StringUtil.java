// Stand-in for the Cosmic platform's kd.bos.entity.earlywarn.kit.StringUtil: only what this product's plug-ins call.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {}
