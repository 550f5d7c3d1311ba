// Stand-in for the Cosmic platform's kd.bos.bill.BillOperationStatus: a bill form's open status, with its number.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW(0), EDIT(2), VIEW(1);

    private final int value;

    BillOperationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
