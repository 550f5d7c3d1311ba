// Stand-in for the Cosmic platform's kd.bos.form.control.Control: base of every control; the view makes one on demand
// by its no-arg constructor, then setKey/setView. Keeps its click listeners and fires them (fireClick).
package kd.bos.form.control;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {

    protected String key;
    protected IFormView view;
    private IDataModel model;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    // The platform makes a form's plug-ins anew for each request: the listeners they registered go with them.
    public void clearListeners() {
        for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Collection.class.isAssignableFrom(f.getType()) && f.getName().endsWith("Listeners")) {
                    try {
                        f.setAccessible(true);
                        ((Collection<?>) f.get(this)).clear();
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The model set on the control, else its view's. */
    public IDataModel getModel() {
        if (model != null) {
            return model;
        }
        return view == null ? null : view.getModel();
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    /** Host "click:KEY": every listener's beforeClick, then, unless one cancelled, every listener's click. */
    public void fireClick() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        EventObject evt = new EventObject(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(evt);
        }
    }
}
