// Stand-in for the Cosmic platform's kd.bos.entity.operate.Donothing: an operation with no work of its own; plug-ins
// do the work in beforeDoOperation / afterDoOperation.
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {

    @Override
    public OperationResult execute(ListSelectedRowCollection selected) {
        return new OperationResult();
    }
}
