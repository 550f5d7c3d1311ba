// Stand-in for the Cosmic platform's kd.bos.bill.BillShowParameter: only what this product's plug-ins call.
package kd.bos.bill;

public class BillShowParameter {}
