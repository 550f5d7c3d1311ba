package kd.epm.eb.formplugin.dimension.action;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 新增下级成员：分析成员（分析视图中的成员）下不能新增，其余按成员权限与所在维度的新增校验；
 * 校验通过后以新增状态打开维度的成员界面，上级为所选成员。
 */
public class MemberAddChildAction extends MemberPermAction {

    public MemberAddChildAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
                                @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        if (MemberSourceEnum.ANALYZE_VIEW.getIndex().equals(getDimInfo().getMember().getMembersource())) {
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("分析成员下不允许新增成员。", "MemberAddChildAction_0", "epm-eb-formplugin"));
            return;
        }
        super.beforeAction();
    }

    @Override
    public void doAction() {
        super.doAction();
        if (!isDoAction()) {
            return;
        }
        DimManagerInfo dimInfo = getDimInfo();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(dimInfo.getDimension().getMembermodel());
        showParameter.setCaption(ResManager.loadResFormat("%1成员", "ViewMemberEditAction_0", "epm-eb-formplugin", dimInfo.getDimension().getName()));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("model", dimInfo.getModelId());
        showParameter.setCustomParam("dimensionId", dimInfo.getDimensionId());
        showParameter.setCustomParam("viewId", dimInfo.getViewId());
        showParameter.setCustomParam("parentId", dimInfo.getMemberId());
        showParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "refreshMemberCloseBack"));
        getView().showForm(showParameter);
    }
}
