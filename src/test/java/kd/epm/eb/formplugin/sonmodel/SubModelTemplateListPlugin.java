package kd.epm.eb.formplugin.sonmodel;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/** The main model's template list of a sub-model sync page (custom parameters submodel and syncstatus). */
public class SubModelTemplateListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(new QFilter("model.number", "=", "M01"));
        Object status = getView().getFormShowParameter().getCustomParam("syncstatus");
        if (status != null) {
            e.getQFilters().add(new QFilter("syncstatus", "=", status));
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new MainSubModelTemplateListDataProvider(
                getView().getFormShowParameter().getCustomParam("submodel"), getView(), getControl("billlistap")));
    }
}
