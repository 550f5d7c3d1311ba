// Stand-in for the Cosmic platform's kd.bos.form.plugin.AbstractFormPlugin: the base of form plug-ins; gives the view,
// its model, page cache and controls, and registers the plug-in as listener of controls.
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.form.FormView;

public class AbstractFormPlugin implements IFormPlugin {

    private IFormView view;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    @Override
    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    // Listens to the clicks of the controls (buttons unless declared otherwise, see FormView.getControl).
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            ((FormView) view).controlFor(key, "Button").addClickListener(this);
        }
    }

    // Makes the listener hear the F7 (before-select) of the base-data fields of these keys (BasedataEdit controls).
    public void addF7SelectListener(BeforeF7SelectListener listener, String... keys) {
        for (String key : keys) {
            ((BasedataEdit) ((FormView) view).controlFor(key, "BasedataEdit")).addBeforeF7SelectListener(listener);
        }
    }

    // Listens to the item clicks of the toolbars (or menus) of these keys (the view keeps the listeners).
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            ((FormView) view).addItemClickListener(key, this);
        }
    }
}
