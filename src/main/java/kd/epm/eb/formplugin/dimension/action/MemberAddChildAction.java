package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

/**
 * 新增下级成员：分析成员（分析视图中的成员）下不能新增
 */
public class MemberAddChildAction implements IAction {

    private final IFormView view;
    private final DimManagerInfo dimInfo;
    private boolean beforeAction;

    public MemberAddChildAction(IFormView view, DimManagerInfo dimInfo) {
        this.view = view;
        this.dimInfo = dimInfo;
    }

    @Override
    public String getActionKey() {
        return DimMembActionEnum.ADDCHILD.getKey();
    }

    @Override
    public void beforeAction() {
        beforeAction = !MemberSourceEnum.ANALYZE_VIEW.getIndex().equals(dimInfo.getMember().getMembersource());
        if (!beforeAction) {
            view.showTipNotification(ResManager.loadKDString("分析成员下不允许新增成员。", "MemberAddChildAction_0", "epm-eb-formplugin"));
        }
    }

    @Override
    public boolean isBeforeAction() {
        return beforeAction;
    }

    /** 成员由调用方批量新增 */
    @Override
    public void doAction() {
    }

    @Override
    public void afterAction() {
    }

    @Override
    public boolean isCallBack() {
        return false;
    }

    @Override
    public IModelCacheHelper getModelCache(Long modelId) {
        return ModelCacheContext.getOrCreate(modelId);
    }
}
