// Stand-in for the Cosmic platform's kd.bos.bill.IBillWebApiPlugin: only what this product's plug-ins call.
package kd.bos.bill;

public interface IBillWebApiPlugin {}
