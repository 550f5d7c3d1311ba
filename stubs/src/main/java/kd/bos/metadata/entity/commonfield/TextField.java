// Stand-in for the Cosmic platform's kd.bos.metadata.entity.commonfield.TextField: a text field; edited by a TextEdit.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;

public class TextField extends Field {

    public void setMaxLength(int maxLength) {
        props.put("maxLength", maxLength);
    }

    public void setEditStyle(int editStyle) {
        props.put("editStyle", editStyle);
    }

    @Override
    public FieldEdit createEditor() {
        return new TextEdit();
    }
}
