// Stand-in for the Cosmic platform's kd.bos.bill.BillShowParameter: the show parameter of a bill form (its row id
// and bill status).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    public int getBillStatusValue() {
        return billStatus.getValue();
    }

    @Override
    protected void describeMore(StringBuilder sb) {
        if (pkId != null) {
            sb.append(" pk=").append(pkId);
        }
        if (billStatus != BillOperationStatus.ADDNEW) {
            sb.append(' ').append(billStatus);
        }
    }
}
