/*
 * Handles the edit command for a dimension member: beforeAction blocks preset members with a tip,
 * except in the Metric and BudgetPeriod dimensions, and doAction opens the edit form when the
 * parent action allows it. A level-1 member opens the dimension record itself in a modal form.
 * Other members open the dimension's member model form, modally for Metric and otherwise in a
 * main-page tab. That tab's page ID is built from the member ID, the main page ID and the app
 * number, so editing the same member again reactivates the open tab. The form receives model,
 * dimension and view context as custom parameters and reports back through the plugin's
 * refreshMemberCloseBack callback.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.model.utils.ModelUtil;

import org.jetbrains.annotations.NotNull;

public class MemberEditAction extends MemberPermAction {

    public MemberEditAction(@NotNull IFormView view,
                            @NotNull IFormPlugin plugin,
                            @NotNull IDataModel dataModel,
                            @NotNull IPageCache pageCache,
                            @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);

    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        // Only preset members are checked here; members from any other source keep the flag that
        // super.beforeAction set.
        if (MemberSourceEnum.PRESET.getIndex().equals(getDimInfo().getMember().getMembersource())) {
            // Preset members of Metric and BudgetPeriod remain editable.
            if (SysDimensionEnum.Metric.getNumber().equals(getDimInfo().getDimension().getNumber()) || SysDimensionEnum.BudgetPeriod.getNumber().equals(getDimInfo().getDimension().getNumber())) {
                setBeforeAction(true);
            } else {
                setBeforeAction(false);
                // The preset-member tip is shown when there is no view or its ID is null, for the
                // ChangeType dimension, or for an Entity member whose number ends with
                // offsetentry; any other preset member under a view gets the analysis-member tip
                // instead.
                if (getDimInfo().getView() == null
                        || IDUtils.isNull(getDimInfo().getView().getId())
                        || SysDimensionEnum.ChangeType.getNumber().equals(getDimInfo().getDimension().getNumber())
                        || (getDimInfo().getView() != null
                        && SysDimensionEnum.Entity.getNumber().equals(getDimInfo().getDimension().getNumber())
                        && getDimInfo().getMember().getNumber() != null && getDimInfo().getMember().getNumber().endsWith("offsetentry")
                )) {
                    getView().showTipNotification(ResManager.loadKDString("不允许修改预置成员。", "DimensionManagerList_72", "epm-eb-formplugin"));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("不允许修改分析成员。", "DimensionManagerList_74", "epm-eb-formplugin"));
                }
            }
        }
    }


    @Override
    public void doAction() {
        super.doAction();
        // isDoAction is read after super.doAction, so the parent's checks and the beforeAction
        // flag together decide whether a form opens.
        if (isDoAction()) {
            $doAction();
        }

    }

    protected void $doAction() {
        int level = getDimInfo().getMember().getLevel();
        long memberId = getDimInfo().getMemberId();
        getDimInfo().getMember().getNumber();
        IFormView mainPageView = getView().getMainView();
        String menuPageID = null; //拼接appNum
        if (null != mainPageView) {
            // The ID is plain string concatenation, for example member 1001, main page P and app
            // number eb give 1001Peb; the same value becomes the tab's page ID below, which is
            // what lets this lookup find an editor already open for the member.
            menuPageID = memberId + mainPageView.getPageId() + ModelUtil.queryApp(getView()).getAppnum();
            // An existing tab is brought to the front and the method returns without building a
            // new form.
            if (null != mainPageView.getView(menuPageID)) {
                IFormView childFormView = mainPageView.getView(menuPageID);
                childFormView.activate();
                getView().sendFormAction(childFormView);
                return;
            }
        }
        FormShowParameter showParameter;
        Map<String, Object> openParameter = new HashMap<>();
        // At level 1 the dimension record, not a member, is edited, keyed by the dimension ID.
        if (1 == level) {
            openParameter.put("formId", "epm_dimension");
            openParameter.put("pkId", String.valueOf(getDimInfo().getDimensionId()));
            showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.setCaption(ResManager.loadKDString("维度—编辑", "DimMemBaseAction_0", "epm-eb-formplugin"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
        } else {
            openParameter.put("formId", getDimInfo().getDimension().getMembermodel());
            openParameter.put("pkId", String.valueOf(memberId));

            showParameter = FormShowParameter.createFormShowParameter(openParameter);
            // Metric members open modally and are not given menuPageID, so the tab-reuse lookup
            // does not apply to them.
            if ("Metric".equals(getDimInfo().getDimension().getNumber())) {
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
            } else {
                showParameter.setPageId(menuPageID);
                if (getView().getParentView() != null) {
                    showParameter.setParentPageId(getView().getParentView().getPageId());
                }
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.getOpenStyle().setTargetKey("_submaintab_");//标签页
                showParameter.setCustomParam("id", memberId);
                showParameter.setCustomParam("pageid", getView().getPageId());
                showParameter.setCustomParam("parentpageid", getView().getPageId());
            }
            showParameter.setCustomParam("membersource", getDimInfo().getMember().getMembersource());
            showParameter.setCustomParam("issysmember", getDimInfo().getMember().getMembersource());
            showParameter.setCaption(ResManager.loadResFormat("%1成员", "ViewMemberEditAction_0", "epm-eb-formplugin", getDimInfo().getDimension().getName()));
        }

        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCustomParam("model", this.getDimInfo().getModelId());
        showParameter.setCustomParam("dimensionNumber", getDimInfo().getDimension().getNumber());
        showParameter.setCustomParam("dimensionName", getDimInfo().getDimension().getName());
        showParameter.setCustomParam("dimensionId", getDimInfo().getDimensionId());
        showParameter.setCustomParam("viewId", getDimInfo().getViewId());
        // The flag is passed as the string "1" or "0", not as a boolean.
        showParameter.setCustomParam("isSysDim", getDimInfo().getDimension().isSysDimension() ? "1" : "0");//维度为系统维度为1，不是为0
        showParameter.setCustomParam("RealParentPageId", getView().getPageId());
        showParameter.setCloseCallBack(getCloseBack());
        getView().showForm(showParameter);
    }


    /**
     * Protected so a subclass can route the close result elsewhere; here it names
     * refreshMemberCloseBack on the owning plugin.
     */
    protected CloseCallBack getCloseBack() {
        return new CloseCallBack(getPlugin(), "refreshMemberCloseBack");
    }

    @Override
    public void afterAction() {
        super.afterAction();
    }
}
