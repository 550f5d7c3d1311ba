// Stand-in for the Cosmic platform's kd.bos.metadata.entity.commonfield.Field: the design-time description of an
// entity field, used to add fields at run time; it decides the editor its FieldAp builds.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.FieldEdit;

public abstract class Field {

    protected final Map<String, Object> props = new LinkedHashMap<>();

    public void setId(String id) {
        props.put("id", id);
    }

    public void setKey(String key) {
        props.put("key", key);
    }

    public void setName(LocaleString name) {
        props.put("name", name);
    }

    public void setMustInput(boolean mustInput) {
        props.put("mi", mustInput);
    }

    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>(props);
        map.put("type", getClass().getSimpleName());
        return map;
    }

    public abstract FieldEdit createEditor();
}
