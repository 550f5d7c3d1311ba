// Stand-in for the Cosmic platform's kd.bos.form.operate.AbstractOperate: an operation of a form (its key, name, type,
// view and parameters). invokeOperation() runs it the platform's way: beforeDoOperation, the work, afterDoOperation.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public abstract class AbstractOperate {

    private String operateKey;
    private String type;
    private IFormView view;
    private Map<String, Object> parameter = new HashMap<>();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateName() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }

    public void setParameter(Map<String, Object> parameter) {
        this.parameter = parameter;
    }

    public OperationResult invokeOperation() {
        return ((FormView) view).runOperation(this);
    }

    // The operation's own work, once no plug-in cancelled it; selected rows are those of a list (else empty).
    public OperationResult execute(ListSelectedRowCollection selected) {
        return new OperationResult();
    }
}
