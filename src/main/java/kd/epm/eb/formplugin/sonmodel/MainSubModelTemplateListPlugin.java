package kd.epm.eb.formplugin.sonmodel;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;

/**
 * 子体系同步页面的模板列表：主体系（页面参数 mainmodel，体系编码）的模板，带其在子体系（submodel）的同步状态，
 * 可按同步状态（syncstatus）过滤；数据由 MainSubModelTemplateListDataProvider 提供。
 */
public class MainSubModelTemplateListPlugin extends MainSubAbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(new QFilter("model.number", "=", getView().getFormShowParameter().getCustomParam("mainmodel")));
        Object status = getView().getFormShowParameter().getCustomParam("syncstatus");
        if (status != null) {
            e.getQFilters().add(new QFilter("syncstatus", "=", String.valueOf(status)));
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new MainSubModelTemplateListDataProvider(
                (String) getView().getFormShowParameter().getCustomParam("submodel"), getView(), getControl("billlistap")));
    }
}
