// Stand-in for the Cosmic platform's kd.bos.form.operate.FormOperate: a form operation. create() gives the operation
// class of a type, as form metadata would: donothing, save, delete, enable/disable (status convert), moveentryup,
// moveentrydown, setentrytop, setentrybottom, newentry, deleteentry; other types do no work of their own.
package kd.bos.form.operate;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class FormOperate extends AbstractOperate {

    public static FormOperate create(String operateKey, String type, IFormView view) {
        FormOperate op;
        switch (type) {
            case "donothing": op = new Donothing(); break;
            case "save": op = new Save(); break;
            case "enable":
            case "disable": op = new StatusConvert(); break;
            case "moveentryup": op = new MoveEntryUp(); break;
            case "moveentrydown": op = new MoveEntryDown(); break;
            case "setentrytop": op = new SetEntryTop(null, view); break;
            case "setentrybottom": op = new SetEntryBottom(null, view); break;
            default: op = new FormOperate();
        }
        op.setOperateKey(operateKey);
        op.setType(type);
        op.setView(view);
        return op;
    }

    // delete: a list deletes its selected rows (and shows the rows left), a form its data entity; newentry / deleteentry add a row to / remove the
    // current row of the entry named by the parameter "entryId".
    @Override
    public OperationResult execute(ListSelectedRowCollection selected) {
        OperationResult result = new OperationResult();
        IDataModel model = getView().getModel();
        String entry = (String) getParameter().get("entryId");
        if ("delete".equals(getType())) {
            String entity = getView() instanceof ListView ? ((ListView) getView()).getBillFormId()
                    : model.getDataEntityType().getName();
            if (getView() instanceof ListView) {
                for (ListSelectedRow row : selected) {
                    result.getSuccessPkIds().add(row.getPrimaryKeyValue());
                }
            } else if (model.getDataEntity().getPkValue() != null) {
                result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
            }
            if (!result.getSuccessPkIds().isEmpty()) {
                DeleteServiceHelper.delete(entity, result.getSuccessPkIds().toArray());
                if (getView() instanceof ListView) {
                    ((ListView) getView()).getBillList().refresh();
                }
            }
        } else if ("newentry".equals(getType()) && entry != null) {
            model.createNewEntryRow(entry);
        } else if ("deleteentry".equals(getType()) && entry != null && model.getEntryCurrentRowIndex(entry) >= 0) {
            model.deleteEntryRow(entry, model.getEntryCurrentRowIndex(entry));
        }
        return result;
    }
}
