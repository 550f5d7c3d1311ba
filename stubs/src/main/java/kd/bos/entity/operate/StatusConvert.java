// Stand-in for the Cosmic platform's kd.bos.entity.operate.StatusConvert: only what this product's plug-ins call.
package kd.bos.entity.operate;

public class StatusConvert {}
