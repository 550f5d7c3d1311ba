// Stand-in for the Cosmic platform's kd.bos.metadata.entity.businessfield.BasedataField: a reference (basedata) field;
// edited by a BasedataEdit.
package kd.bos.metadata.entity.businessfield;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field {

    public void setBaseEntityId(String baseEntityId) {
        props.put("baseEntityId", baseEntityId);
    }

    public void setViewDetail(boolean viewDetail) {
        props.put("viewDetail", viewDetail);
    }

    @Override
    public FieldEdit createEditor() {
        return new BasedataEdit();
    }
}
