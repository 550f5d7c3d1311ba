// Stand-in for the Cosmic platform's kd.bos.bill.AbstractBillWebApiPlugin: only what this product's plug-ins call.
package kd.bos.bill;

public abstract class AbstractBillWebApiPlugin {}
