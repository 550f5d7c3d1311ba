/*
 * Shared pre-check for dimension-member toolbar actions. verification() routes by action key to
 * the add, edit or delete checks, and sends every other key to verifyOther, which routes cut,
 * paste and up/down move. Subclasses override the protected verify hooks and usually chain to
 * super first. A hook returns false after showing a tip on the view, while the paste path throws
 * KDBizException instead when getBizEntityNumber reports an openapi call. Member data comes from
 * the DimManagerInfo given to the constructor, disable flags from a query on the dimension's
 * member entity, and parent/child structure from the model cache.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

public abstract class BaseMemberVerification implements IVerification{

    private final DimManagerInfo dimInfo;
    private final IAction action;
    private final IFormPlugin plugin;
    private final IFormView view;
    /**
     * Unlike the other collaborators this is not final; subclasses read page state from it, such
     * as the serialized cut member used by paste checks.
     */
    private IPageCache pageCache;

    protected DimManagerInfo getDimInfo() {
        return dimInfo;
    }

    protected IAction getAction() {
        return action;
    }

    protected IFormPlugin getPlugin() {
        return plugin;
    }

    protected IFormView getView() {
        return view;
    }

    protected IPageCache getPageCache() {
        return pageCache;
    }

    /**
     * Set only through setModelCache; the checks in this class get their own cache from
     * ModelCacheContext instead of reading this field.
     */
    private IModelCacheHelper modelCache = null;

    /**
     * Page id that marks calls made through OpenAPI rather than an open form.
     */
    protected static final String OPENAPI = "openapi";
    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public BaseMemberVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, @NotNull IFormPlugin plugin, @NotNull IFormView view, @NotNull IPageCache pageCache){
        this.dimInfo = dimInfo;
        this.action = action;
        this.plugin = plugin;
        this.view = view;
        this.pageCache = pageCache;
    }

    @Override
    public boolean verification() {
        boolean verify;
        switch (action.getActionKey()) {
            case "btn_addmember":
                verify = verifyAddNew();
                break;
            case "btn_editmember":
                verify = verifyEdit();
                break;
            case "btn_delmember":
                verify = verifyDelete();
                break;
            default:
                // Any key not listed here, including cut, paste and move, goes to verifyOther,
                // where unknown keys pass.
                verify = verifyOther();
                break;
        }
        return verify;
    }

    /**
     * Blocks removing a member from its parent when the parent has a member numbered parentNumber
     * + "._inv" and this member is the parent's only child counted by getChildrenNotWithCosmic.
     * For example, a parent P with children A and P._inv refuses cutting or deleting A, while
     * children A, B and P._inv let it pass. A member missing from the cache passes.
     */
    private boolean verifyCosmicMember() {
        DimManagerInfo dimInfo = this.getDimInfo();
        String dimensionNumber = dimInfo.getDimension().getNumber();
        long memberId = dimInfo.getMemberId();
        // Gets or builds the cache from the model id in dimInfo, independent of the modelCache
        // field.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getDimInfo().getModel().getId());
        Member member = modelCache.getMember(dimensionNumber, memberId);
        if(member!=null) {
            String parentNumber = member.getParentNumber();
            Member cosmicMember = modelCache.getMember(dimensionNumber, parentNumber + "._inv");
            if(cosmicMember!=null){
                Member parentMember = modelCache.getMember(dimensionNumber, parentNumber);
                List<Member> children = parentMember.getChildrenNotWithCosmic();
                if(children.size() == 1) {
                    getView().showMessage(ResManager.loadResFormat("%1的上级有未处理的审批调整记录，不允许变成明细成员，至少需有一个下级成员。",
                            "DimMemBaseAction_56", "epm-eb-cube",member.getName()));
                    return false;
                }
            }

        }
        return true;
    }

    protected boolean verifyAddNew() {
        String memberNumber = this.getDimInfo().getMember().getNumber();
        String memberSource = this.getDimInfo().getMember().getMembersource();
        // The dimension's None member number is built from its short number, e.g. short number
        // "AT" gives "ATNone"; only a preset member with that number is blocked.
        String noneNumber = this.getDimInfo().getDimension().getShortNumber() + "None";
        if (MemberSourceEnum.PRESET.getIndex().equals(memberSource) && noneNumber.equals(memberNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("不区分成员不允许新增下级。", "DefinedDimensionAction_0", "epm-eb-cube"));
            return false;
        }
        QFilter qFilter = new QFilter("id", "=", this.getDimInfo().getMember().getId());
        // Reads the disable flag from the database rather than from dimInfo, so a member disabled
        // after the tree was loaded is still caught; a missing row passes.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(this.getDimInfo().getDimension().getMembermodel(), "disable", qFilter.toArray());
        if (dynamicObject != null && dynamicObject.getBoolean("disable")) {
            this.getView().showTipNotification(ResManager.loadKDString("禁用的成员，不允许新增下级成员。", "DefinedDimensionAction_3", "epm-eb-cube"));
            return false;
        }
        return true;
    }

    /**
     * Edit has no shared rule and passes unless a subclass overrides it.
     */
    protected boolean verifyEdit() {
        return true;
    }

    protected boolean verifyDelete() {
        int level = this.getDimInfo().getMember().getLevel();
        // Levels 1 and below are the root, which cannot be deleted.
        if(level <= 1){
            this.getView().showTipNotification(ResManager.loadKDString("不可删除维度成员根节点", "DimMemBaseAction_2", "epm-eb-cube"));
            return false;
        }
        String memberSource = this.getDimInfo().getMember().getMembersource();
        if (MemberSourceEnum.PRESET.getIndex().equals(memberSource)) {
            this.getView().showTipNotification(ResManager.loadKDString("不可删除预置成员", "DimMemBaseAction_3", "epm-eb-cube"));
            return false;
        }

        // Delete runs the same last-child check as cut, since both take the member out from under
        // its parent.
        return verifyCosmicMember();
    }

    protected boolean verifyOther() {
        boolean verify = true;
        switch (getAction().getActionKey()) {
            case "btn_cut":
                verify = verifyCut();
                break;
            case "btn_paste":
                verify = verifyPaste();
                break;
            case "btn_downmove":
            case "btn_upmove":
                verify = verifyMove();
                break;
            default:
                break;
        }
        return verify;
    }

    protected boolean verifyCut() {
        // At this level cut needs only the last-child rule; subclasses add their own.
        return verifyCosmicMember();
    }

    protected boolean verifyPaste() {
        // Rule 1 requires all four conditions before refusing the paste: the view usage is not
        // "1", the target is at level 2, the target is preset, and the member entity has a
        // user-defined dimension.
        int level = this.getDimInfo().getMember().getLevel();
        String memberSource = this.getDimInfo().getMember().getMembersource();

        // 1、判断不区分下级是否存在自定义维度
        if (!this.getDimInfo().getView().getUsage().equals("1") && level == 2 && MemberSourceEnum.PRESET.getIndex().equals(memberSource) && BgDimensionServiceHelper.hasUserDefinedDimension(this.getDimInfo().getDimension().getMembermodel())) {
            // The OpenAPI caller is detected through getBizEntityNumber, which returns "openapi"
            // for the same page id that subclasses compare directly.
            if (OPENAPI.equals(getBizEntityNumber())) {
                throw new KDBizException(ResManager.loadKDString("不区分成员不允许新增下级。", "DefinedDimensionAction_2", "epm-eb-cube"));
            }
            this.getView().showTipNotification(ResManager.loadKDString("不区分成员不允许粘贴下级。", "DefinedDimensionAction_1", "epm-eb-cube"));
            return false;
        }
        // 2、判断是否为禁用成员
        QFilter qFilter = new QFilter("id", "=", this.getDimInfo().getMember().getId());
        // The same fresh disable check as for adding, because pasting creates a child under the
        // target.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(this.getDimInfo().getDimension().getMembermodel(), "disable", qFilter.toArray());
        if (dynamicObject != null && dynamicObject.getBoolean("disable")) {
            if (OPENAPI.equals(getBizEntityNumber())) {
                throw new KDBizException(ResManager.loadKDString("禁用的成员，不允许新增下级成员。", "DefinedDimensionAction_3", "epm-eb-cube"));
            }
            this.getView().showTipNotification(ResManager.loadKDString("禁用的成员，不允许新增下级成员。", "DefinedDimensionAction_3", "epm-eb-cube"));
            return false;
        }

        return true;
    }

    protected boolean verifyMove() {
        String memberSource = this.getDimInfo().getMember().getMembersource();
        // Only preset members are fixed in position; all other members may move up or down.
        if (MemberSourceEnum.PRESET.getIndex().equals(memberSource)) {
            this.getView().showTipNotification(ResManager.loadKDString("预置成员不允许移动。","DimMemBaseAction_4","epm-eb-cube"));
            return false;
        }
        return true;
    }


    /**
     * Returns "openapi" for OpenAPI calls, otherwise the name of the form model's data entity
     * type; the callers here only compare it with OPENAPI.
     */
    protected String getBizEntityNumber() {
        if ("openapi".equals(this.getView().getPageId())) {
            return "openapi";
        }
        return this.getView().getModel().getDataEntityType().getName();
    }

}
