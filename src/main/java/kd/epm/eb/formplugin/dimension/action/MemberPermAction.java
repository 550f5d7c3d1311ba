package kd.epm.eb.formplugin.dimension.action;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.verification.AuditTrialVerification;
import kd.epm.eb.formplugin.dimension.action.verification.BaseMemberVerification;
import kd.epm.eb.formplugin.dimension.action.verification.ChangeTypeVerification;
import kd.epm.eb.formplugin.dimension.action.verification.IVerification;

import org.jetbrains.annotations.NotNull;

/**
 * 维度成员操作的基类：操作前校验当前用户对所选成员的写权限（verifyPerm 为 true 时）与所在维度的业务校验，
 * 校验通过才执行操作。
 */
public abstract class MemberPermAction implements IAction {

    protected static final Log log = LogFactory.getLog(MemberPermAction.class);

    private final IFormView view;
    private final IFormPlugin plugin;
    private final IPageCache pageCache;
    private final DimManagerInfo dimInfo;
    private String actionKey;
    private boolean beforeAction = true;
    private boolean doAction;

    public MemberPermAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
                            @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        this.view = view;
        this.plugin = plugin;
        this.pageCache = pageCache;
        this.dimInfo = dimInfo;
    }

    protected IFormView getView() {
        return view;
    }

    protected IFormPlugin getPlugin() {
        return plugin;
    }

    protected IPageCache getPageCache() {
        return pageCache;
    }

    protected DimManagerInfo getDimInfo() {
        return dimInfo;
    }

    @Override
    public String getActionKey() {
        return actionKey;
    }

    /** 触发操作的按钮 key（由 ActionFactory 给出） */
    void setActionKey(String actionKey) {
        this.actionKey = actionKey;
    }

    /** 是否校验成员的写权限 */
    protected boolean verifyPerm() {
        return true;
    }

    @Override
    public void beforeAction() {
        beforeAction = !verifyPerm() || checkPerm();
        if (beforeAction) {
            beforeAction = createVerification().verification();
        }
    }

    private boolean checkPerm() {
        if (dimInfo.getMemberId() == 0L || dimInfo.getMember().getLevel() <= 1) {
            return true;
        }
        Set<Long> permIds = DimMembPermHelper.getPermMembIds(dimInfo.getDimension().getNumber(), dimInfo.getModelId(),
                0L, DimMembPermType.WRITE, true);
        if (permIds != null && !permIds.contains(dimInfo.getMemberId())) {
            view.showTipNotification(ResManager.loadResFormat("没有成员(%1)的编辑权限。", "MemberPermAction_0",
                    "epm-eb-formplugin", dimInfo.getMember().getNumber()));
            return false;
        }
        return true;
    }

    /** 所在维度的业务校验：审计线索、变动类型有各自的校验，其余维度为通用校验 */
    private IVerification createVerification() {
        String dimNumber = dimInfo.getDimension().getNumber();
        if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
            return new AuditTrialVerification(dimInfo, this, plugin, view, pageCache);
        }
        if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
            return new ChangeTypeVerification(dimInfo, this, plugin, view, pageCache);
        }
        return new BaseMemberVerification(dimInfo, this, plugin, view, pageCache) {
        };
    }

    @Override
    public boolean isBeforeAction() {
        return beforeAction;
    }

    protected void setBeforeAction(boolean beforeAction) {
        this.beforeAction = beforeAction;
    }

    @Override
    public void doAction() {
        doAction = beforeAction;
    }

    /** 本次操作是否执行（操作前校验通过） */
    protected boolean isDoAction() {
        return doAction;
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

    protected void writeLog(String opName, String opDesc) {
        OperationLogUtil.log(view.getFormShowParameter().getAppId(), view.getEntityId(), opName, opDesc);
    }
}
