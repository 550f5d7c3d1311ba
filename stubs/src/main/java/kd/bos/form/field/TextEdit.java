// Stand-in for the Cosmic platform's kd.bos.form.field.TextEdit: a text field's editor.
package kd.bos.form.field;

import kd.bos.entity.Tips;
import kd.bos.host.HostLog;

public class TextEdit extends FieldEdit {

    public void addTips(Tips tips) {
        HostLog.print("control", key + " tips " + tips);
    }

    public void setDraggable(boolean draggable) {
        HostLog.print("control", key + (draggable ? " draggable" : " not draggable"));
    }

    public void setDroppable(boolean droppable) {
        HostLog.print("control", key + (droppable ? " droppable" : " not droppable"));
    }
}
