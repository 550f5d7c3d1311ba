// Stand-in for the Cosmic platform's kd.bos.entity.earlywarn.warn.YzjPublicNumberInfo: only what this product's plug-ins call.
package kd.bos.entity.earlywarn.warn;

public class YzjPublicNumberInfo {}
