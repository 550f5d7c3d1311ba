// Stand-in for the Cosmic platform's kd.bos.metadata.form.control.VectorAp: the description of an icon (font vector).
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp<Control> {

    public void setfontClass(String fontClass) {
        props.put("fc", fontClass);
    }

    @Override
    protected Control createRuntimeControl() {
        return new Control();
    }
}
