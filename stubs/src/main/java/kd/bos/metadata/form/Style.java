// Stand-in for the Cosmic platform's kd.bos.metadata.form.Style: a control's style (margins and paddings).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {

    private Margin margin;
    private Padding padding;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (margin != null) {
            map.put("m", margin.sides);
        }
        if (padding != null) {
            map.put("p", padding.sides);
        }
        return map;
    }
}
