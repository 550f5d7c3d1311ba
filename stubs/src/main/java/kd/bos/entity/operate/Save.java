// Stand-in for the Cosmic platform's kd.bos.entity.operate.Save: saves the form's data entity to the store.
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Save extends FormOperate {

    @Override
    public OperationResult execute(ListSelectedRowCollection selected) {
        OperationResult result = new OperationResult();
        DynamicObject data = getView().getModel().getDataEntity();
        SaveServiceHelper.save(new DynamicObject[] {data});
        result.getSuccessPkIds().add(data.getPkValue());
        getView().getModel().setDataChanged(false);
        return result;
    }
}
