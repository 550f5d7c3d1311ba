// Stand-in for the Cosmic platform's kd.bos.bill.OperationStatus: whether a form opens to add, edit or view.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
