// Stand-in for the Cosmic platform's kd.bos.metadata.form.Padding: the paddings of a control's style.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Padding {

    final Map<String, Object> sides = new LinkedHashMap<>();

    public void setTop(String top) {
        sides.put("t", top);
    }

    public void setLeft(String left) {
        sides.put("l", left);
    }
}
