// Stand-in for the Cosmic platform's kd.bos.form.events.LoadCustomControlMetasArgs: while a form opens, plug-ins add
// metadata of controls they build (one map per control).
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs extends EventObject {

    private final List<Map<String, Object>> items = new ArrayList<>();

    public LoadCustomControlMetasArgs(Object source) {
        super(source);
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }
}
