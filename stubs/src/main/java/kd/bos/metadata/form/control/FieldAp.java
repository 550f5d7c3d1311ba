// Stand-in for the Cosmic platform's kd.bos.metadata.form.control.FieldAp: the description of a field's editor; the
// field (setField) decides the editor built at run time.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldEdit> {

    private Field field;

    public void setField(Field field) {
        this.field = field;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        props.put("fireUpdEvt", fireUpdEvt);
    }

    public void setLock(String lock) {
        props.put("l", lock);
    }

    public void setFieldTextAlign(String align) {
        props.put("fta", align);
    }

    public void setLabelDirection(String direction) {
        props.put("ld", direction);
    }

    public void setLabelWidth(LocaleString width) {
        props.put("lw", width);
    }

    public void setQuickAddNew(boolean quickAddNew) {
        props.put("qa", quickAddNew);
    }

    public void setShowTitle(boolean showTitle) {
        props.put("st", showTitle);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        if (field != null) {
            map.put("field", field.createControl());
        }
        return map;
    }

    @Override
    protected FieldEdit createRuntimeControl() {
        return field == null ? new FieldEdit() : field.createEditor();
    }
}
