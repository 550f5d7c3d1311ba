// Part of the stand-in for the Cosmic platform's form runtime: the data model of a FormView; its events go to the
// view's plug-ins.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.plugin.IFormPlugin;

public class FormDataModel extends AbstractFormDataModel {

    private final FormView view;

    public FormDataModel(String entityId, FormView view) {
        super(entityId);
        this.view = view;
    }

    @Override
    protected void firePlugins(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(view.getPlugins())) {
            event.accept(p);
        }
    }
}
