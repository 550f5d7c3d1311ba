// Stand-in for the Cosmic platform's kd.bos.metadata.form.ControlAp: the design-time description of a control, used to
// add controls at run time: its properties are sent to the client as a map (createControl) and it builds the run-time
// control (buildRuntimeControl).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class ControlAp<T extends Control> {

    /** The properties set, by their client names. */
    protected final Map<String, Object> props = new LinkedHashMap<>();
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
        props.put("key", key);
        props.putIfAbsent("id", key);
    }

    public void setId(String id) {
        props.put("id", id);
    }

    public void setName(LocaleString name) {
        props.put("name", name);
    }

    public void setWidth(LocaleString width) {
        props.put("w", width);
    }

    public void setHeight(LocaleString height) {
        props.put("h", height);
    }

    public void setBackColor(String backColor) {
        props.put("bc", backColor);
    }

    public void setStyle(Style style) {
        props.put("s", style == null ? null : style.toMap());
    }

    /** The control's metadata as the client gets it. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>(props);
        map.put("type", getClass().getSimpleName());
        return map;
    }

    /** A new run-time control for this description (key set; the view is set when it is added to a form). */
    public Control buildRuntimeControl() {
        T control = createRuntimeControl();
        control.setKey(key);
        return control;
    }

    protected abstract T createRuntimeControl();
}
