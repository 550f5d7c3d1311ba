// Stand-in for the Cosmic platform's kd.bos.metadata.form.container.ContainerAp: the description of a container and of
// the controls in it (its items).
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public abstract class ContainerAp<T extends Container> extends ControlAp<T> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The items' metadata, in order. */
    protected List<Map<String, Object>> createItems() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (ControlAp<?> item : items) {
            list.add(item.createControl());
        }
        return list;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("items", createItems());
        return map;
    }

    /** The container, holding a run-time control for each item. */
    @Override
    public Control buildRuntimeControl() {
        Container container = (Container) super.buildRuntimeControl();
        for (ControlAp<?> item : items) {
            container.getItems().add(item.buildRuntimeControl());
        }
        return container;
    }
}
