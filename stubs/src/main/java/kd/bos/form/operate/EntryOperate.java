// Stand-in for the Cosmic platform's entry-grid operations (base of MoveEntryUp/Down, SetEntryTop/Bottom): they act
// on the current row of the entry named by the parameter "entryId" (or given to the constructor); without one (a
// toolbar operation whose entry the form metadata would name), the entry the user last worked on.
package kd.bos.form.operate;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;

public abstract class EntryOperate extends FormOperate {

    protected String entryKey() {
        String entry = (String) getParameter().get("entryId");
        return entry != null ? entry : model().getLastEntryKey();
    }

    protected AbstractFormDataModel model() {
        return (AbstractFormDataModel) getView().getModel();
    }

    protected int currentRow() {
        return model().getEntryCurrentRowIndex(entryKey());
    }

    @Override
    public OperationResult execute(ListSelectedRowCollection selected) {
        OperationResult result = new OperationResult();
        if (entryKey() == null || currentRow() < 0) {
            result.setSuccess(false);
            result.setMessage("no current row");
            return result;
        }
        move();
        return result;
    }

    protected abstract void move();
}
