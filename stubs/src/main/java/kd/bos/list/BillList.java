// Stand-in for the Cosmic platform's kd.bos.list.BillList: only what this product's plug-ins call.
package kd.bos.list;

public class BillList {}
