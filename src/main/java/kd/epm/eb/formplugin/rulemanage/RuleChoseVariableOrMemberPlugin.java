/*
 * A chooser dialog: the user picks a kind in a radio group and presses btnnext. Depending on the
 * choice, this opens a member F7 for the dimension passed in or a list of period variables. When a
 * picker closes, its return data is wrapped in a Pair keyed by the callback id and handed to the
 * parent, and this dialog closes. When the opener sets the isFun parameter, the dialog relabels
 * itself for functions and returns the radio value directly without opening a picker.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

public class RuleChoseVariableOrMemberPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnnext");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only the presence of the isFun key matters, not its value. The same check in click
        // decides between returning the choice and opening a picker.
        if (getView().getFormShowParameter().getCustomParams().containsKey("isFun")) {
            getModel().setValue("textareafield", ResManager.loadKDString("请选择成员或者函数，点击确认", "RuleChoseVariableOrMemberPlugin_1", "epm-eb-formplugin"));
            FieldEdit variable = getView().getControl("variable");
            variable.setCaption(new LocaleString(ResManager.loadKDString("函数", "VariableTypeEnum_3", "epm-eb-formplugin")));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();

        if ("btnnext".equals(control.getKey())) {
            String chose = (String) getModel().getValue("radiogroupfield");
            if (getView().getFormShowParameter().getCustomParams().containsKey("isFun")) {
                getView().returnDataToParent(chose);
                getView().close();
            } else if ("1".equals(chose)) {
                openMemberPage();
            } else {
                openVariablePage();
            }

        }
    }

    private void openVariablePage() {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("eb_periodvariable", false);
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        // Filters are added only when the isNeedVar check passes. The list is then limited to this
        // model and to variables on the budget period dimension, keeping any filters it already
        // had.
        if (TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            if (qFilters==null) {
                qFilters  = new ArrayList<>(16);
            }
            qFilters.add(new QFilter("model","=",getModelId()));
            qFilters.add(new QFilter("dimension.number", "=", SysDimensionEnum.BudgetPeriod.getNumber()));
            listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters,null));
        }

        listShowParameter.setCloseCallBack(new CloseCallBack(this, "selectPeriodVariable"));
        getView().showForm(listShowParameter);
    }

    private void openMemberPage() {
        Long modelId = this.getModelId();
        // The dimension comes from the opener's "dimension" parameter and the model from its
        // "model" parameter. The picker returns ListSelectedRow data.
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                NewF7Utils.getDimension(modelId, this.getDimNumber()),
                ListSelectedRow.class.getName());
        NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, "selectMember"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // The action id is reused as the Pair's key, so the parent can tell a member result from a
        // variable result.
        switch (actionId) {
            case "selectMember":
                getView().returnDataToParent(new Pair("selectMember",event.getReturnData()));
                getView().close();
                break;
                case "selectVariable":
                    getView().returnDataToParent(new Pair("selectVariable",event.getReturnData()));
                    getView().close();
                break;
            case "selectPeriodVariable":
                getView().returnDataToParent(new Pair("selectPeriodVariable",event.getReturnData()));
                getView().close();
                break;
        }
    }

    private String getDimNumber() {
        return (String) this.getView().getFormShowParameter().getCustomParam("dimension");
    }

    @Override
    public Long getModelId() {
        return (Long) getView().getFormShowParameter().getCustomParam("model");
    }
}
