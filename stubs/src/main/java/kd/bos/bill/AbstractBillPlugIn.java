// Stand-in for the Cosmic platform's kd.bos.bill.AbstractBillPlugIn: only what this product's plug-ins call.
package kd.bos.bill;

public abstract class AbstractBillPlugIn {}
