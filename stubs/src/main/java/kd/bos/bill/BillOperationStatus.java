// Stand-in for the Cosmic platform's kd.bos.bill.BillOperationStatus: only what this product's plug-ins call.
package kd.bos.bill;

public enum BillOperationStatus {
    ;
}
