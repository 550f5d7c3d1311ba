/*
 * Adds change-type dimension rules on top of the shared checks. Adding is refused in models built
 * by EB, for members whose number is in a fixed set, and for members whose parent is
 * ActualChanges. Cutting is refused directly under ActualChanges, and pasting repeats the
 * fixed-set check. Parent lookups go through the model cache that the action returns for the model
 * id. Only the paste check throws for openapi callers; the others show a tip and return false.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

/**
 * 变动类型成员校验
 */
public class ChangeTypeVerification extends BaseMemberVerification {

    /**
     * Member numbers that may not take children, filled once in the static block and only read
     * afterwards, shared by all instances.
     */
    private static final Set<String> addChecker = new HashSet<>();


    static {
        addChecker.add("EndingBalance");
        addChecker.add("CurrentPeriod");
        addChecker.add("BOP");
        addChecker.add("YTD");
        addChecker.add("EBChanges");
        addChecker.add("Occupation");
        addChecker.add("Execute");
        addChecker.add("ControlChanges");
        addChecker.add("DataIntegration");
    }


    public ChangeTypeVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, @NotNull IFormPlugin plugin, @NotNull IFormView view, @NotNull IPageCache pageCache) {
        super(dimInfo, action, plugin, view, pageCache);
    }

    @Override
    protected boolean verifyAddNew() {
        // Runs only after the base checks pass, so the model cache is fetched only then.
        return super.verifyAddNew() && checkAddNew();
    }

    private boolean checkAddNew() {
        long modelId = this.getDimInfo().getModel().getId();
        IModelCacheHelper modelCache = this.getAction().getModelCache(modelId);

        // A model built by EB refuses every new member here, before the member number is looked
        // at.
        if (modelCache.getModelobj().isModelByEB()) {
            this.getView().showTipNotification(ResManager.loadKDString("该维度不能新增成员。", "ChangeTypeAction_2", "epm-eb-formplugin"));
            return false;
        }
        if (addChecker.contains(this.getDimInfo().getMember().getNumber())) {
            String tips = ResManager.loadKDString("本期、期初、期末、本年累计、预算控制、数据采集不允许新增下级", "ChangeTypeAction_5", "epm-eb-formplugin");
            // The message depends on whether dimInfo carries a view id: with no view id the longer
            // list is shown, otherwise the shorter one; the refused numbers are the same set
            // either way.
            if (IDUtils.isNull(this.getDimInfo().getViewId())) {
                tips = ResManager.loadKDString("本期、期初、期末、本年累计、预算扣减、预算控制、占用、执行、数据采集不允许新增下级", "ChangeTypeAction_0", "epm-eb-formplugin");
            }
            this.getView().showTipNotification(tips);
            return false;
        }

        IModelCacheHelper modelCacheHelper = this.getAction().getModelCache(this.getDimInfo().getModel().getId());
        // Checks the selected member's parent, so adding under a direct child of ActualChanges is
        // refused while adding under ActualChanges itself passes this check.
        long parentId = this.getDimInfo().getMember().getParentId();
        Member member = modelCacheHelper.getMember(SysDimensionEnum.ChangeType.getNumber(), parentId);
        if (member != null && "ActualChanges".equals(member.getNumber())) {
            this.getView().showTipNotification(ResManager.loadKDString("实际数初始化下级不允许新增下级", "DataSetListPlugin_74", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    protected boolean verifyCut() {
        return super.verifyCut() && checkCut();
    }


    private boolean checkCut() {
        long modelId = this.getDimInfo().getModel().getId();
        long parentId = this.getDimInfo().getMember().getParentId();//剪切的当前节点的父节点id
        IModelCacheHelper modelCache = this.getAction().getModelCache(modelId);

        // A parent not found in the cache passes, so only members directly under ActualChanges are
        // locked against cutting.
        Member parentMember = modelCache.getMember(SysDimensionEnum.ChangeType.getNumber(), parentId);
        if (parentMember != null && "ActualChanges".equals(parentMember.getNumber())) {
            this.getView().showTipNotification(ResManager.loadKDString("实际数初始化下级不允许剪切", "DimensionManagerList_63", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    protected boolean verifyPaste() {
        return super.verifyPaste() && checkPaste();
    }

    private boolean checkPaste() {
        // The paste target is checked against the fixed set, since pasting adds a child to it.
        if (addChecker.contains(this.getDimInfo().getMember().getNumber())) {
            String tips = ResManager.loadKDString("本期、期初、期末、本年累计、预算控制、数据采集不允许新增下级", "ChangeTypeAction_5", "epm-eb-formplugin");
            if (IDUtils.isNull(this.getDimInfo().getViewId())) {
                tips = ResManager.loadKDString("本期、期初、期末、本年累计、预算扣减、预算控制、占用、执行、数据采集不允许新增下级", "ChangeTypeAction_0", "epm-eb-formplugin");
            }
            if (OPENAPI.equals(getBizEntityNumber())) {
                throw new KDBizException(tips);
            }
            this.getView().showTipNotification(tips);
            return false;
        }
        return true;
    }


}
