// Stand-in for the Cosmic platform's kd.bos.list.events.BeforeShowBillFormEvent: a list is about to open a row's bill;
// plug-ins may change the show parameter.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;

public class BeforeShowBillFormEvent extends EventObject {

    private final BillShowParameter parameter;
    private boolean cancel;

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public BillShowParameter getParameter() {
        return parameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
