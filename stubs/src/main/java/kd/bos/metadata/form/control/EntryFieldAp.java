// Stand-in for the Cosmic platform's kd.bos.metadata.form.control.EntryFieldAp: the description of an entry column.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {

    public void setTextAlign(String align) {
        props.put("ta", align);
    }
}
