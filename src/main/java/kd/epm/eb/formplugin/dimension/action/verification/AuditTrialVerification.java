/*
 * Adds audit-trail dimension rules on top of the shared member checks. Adding a child is blocked
 * under the BudgetOccupation member and under members whose stored use is the DECOMPOSE code.
 * Pasting a cut member re-runs those add checks, then counts the target parent's existing children
 * by use code. Each check reads the use from epm_audittrialmembertree at call time. A failed check
 * throws KDBizException when the view's page id is openapi, and otherwise shows a tip and returns
 * false.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

public class AuditTrialVerification extends BaseMemberVerification {

    /**
     * Field name of the member's use code, both selected in the queries and read back from their
     * rows.
     */
    private static final String USE = "use";

    public AuditTrialVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, IFormPlugin plugin, @NotNull IFormView view, @NotNull IPageCache pageCache){
        super(dimInfo, action, plugin, view, pageCache);
    }

    @Override
    protected boolean verifyAddNew() {
        // Short-circuit: the audit-trail checks and their database query run only once the base
        // checks (preset None member, disabled member) have passed.
        return super.verifyAddNew() && checkAddNew();
    }

    private boolean checkAddNew() {
        String memberNumber = this.getDimInfo().getMember().getNumber();
        long selectMemberId = this.getDimInfo().getMember().getId();
        // A fixed member number checked before any query, so this case costs no database call.
        if("BudgetOccupation".equals(memberNumber)){
            String tip = ResManager.loadKDString("在途占用预算不允许新增下级。", "DimMemBaseAction_24", "epm-eb-cube");
            // OpenAPI callers have no form to show a tip on, so the rule is raised as an exception
            // instead of returning false.
            if(OPENAPI.equals(this.getView().getPageId())){
                throw new KDBizException(tip);
            }
            this.getView().showTipNotification(tip);
            return false;
        }
        QFBuilder builder = new QFBuilder();
        builder.add("id", "=", selectMemberId);
        // A missing row (null) skips the use check and lets the add proceed.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_audittrialmembertree", USE, builder.toArray());
        if(dynamicObject != null && AuditTrailUseEnum.DECOMPOSE.getCode().equals(dynamicObject.getString(USE))){
            String tip = ResManager.loadKDString("调整分解类型的线索成员不允许添加下级成员。", "DimMemBaseAction_28", "epm-eb-cube");
            if(OPENAPI.equals(this.getView().getPageId())){
                throw new KDBizException(tip);
            }
            this.getView().showTipNotification(tip);
            return false;
        }
        return true;
    }

    @Override
    protected boolean verifyPaste() {
        return super.verifyPaste() && checkPaste();
    }

    private boolean checkPaste() {
        // Calls the overridable verifyAddNew, so pasting here also runs the base add checks and
        // checkAddNew against the target member; a paste is treated as adding a child.
        if(!this.verifyAddNew()){
            return false;
        }
        // The cut step is read back from this key as a Base64-serialized DimManagerInfo; an empty
        // or absent value means nothing was cut.
        String cutMemberCache = getPageCache().get("cutMemberIds");
        if(StringUtils.isEmpty(cutMemberCache)){
            if(OPENAPI.equals(this.getView().getPageId())){
                throw new KDBizException(ResManager.loadKDString("请传入需要移动的成员。", "DimensionManagerList_75", "epm-eb-formplugin"));
            }
            this.getView().showTipNotification(ResManager.loadKDString("请先剪切成员。", "AccountVerification_0", "epm-eb-cube"));
            return false;
        }
        DimManagerInfo cutMember = (DimManagerInfo) SerializationUtils.deSerializeFromBase64(cutMemberCache);
        String cutNumber = cutMember.getMember().getNumber();

        QFBuilder builder = new QFBuilder();
        builder.add("id","=", cutMember.getMemberId());
        // Reads the cut member's own use, not the target's; a missing row is reported as the
        // member not existing.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_audittrialmembertree", USE,builder.toArray());
        if(dynamicObject == null){
            String tip = ResManager.loadResFormat("维度成员(%1)不存在", "MemberDeleteImpl_1", "epm-eb-mservice", cutNumber);
            if(OPENAPI.equals(this.getView().getPageId())){
                throw new KDBizException(tip);
            }
            this.getView().showTipNotification(tip);
            return false;
        }
        String use = dynamicObject.getString(USE);
        // Only use codes "10" and "40" carry sibling rules; a member with any other use pastes
        // without further checks.
        if(kd.epm.eb.common.utils.StringUtils.equals("40",use)||kd.epm.eb.common.utils.StringUtils.equals("10",use)){
            long selectMemberId = this.getDimInfo().getMember().getId();
            // Counts the target's current children with those two codes, excluding the cut member
            // by number so a member already under this parent is not counted against itself.
            QFilter qFilter = QFilter.of("parent = ? and number != ? and use in (?,?)", selectMemberId, cutNumber, "10", "40");
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epm_audittrialmembertree", "number,use", qFilter.toArray());
            int count40 = 0;
            for (DynamicObject dy : dynamicObjects) {
                if("40".equals(dy.getString(USE))){
                    count40++;
                }
            }
            // Every returned row has use "10" or "40", so the remainder is the "10" count; e.g.
            // children using 10, 10, 40 give size 3, count40 1, count10 2.
            int count10 = dynamicObjects.size() - count40;
            if(kd.epm.eb.common.utils.StringUtils.equals("40",use)){
                // A "40" member needs no existing "40" sibling and at least one "10" sibling: with
                // children 10, 10 the paste passes; with 10, 40 the first check rejects it; with
                // no such children the second check rejects it.
                if(count40 > 0){
                    String tip = ResManager.loadKDString("每个非明细线索成员下，仅可设置一个调整分解用途成员。", "DimMemBaseAction_29", "epm-eb-cube");
                    if(OPENAPI.equals(this.getView().getPageId())){
                        throw new KDBizException(tip);
                    }
                    this.getView().showTipNotification(tip);
                    return false;
                }
                if(count10 < 1){
                    String tip = ResManager.loadKDString("不存在报表填报用途成员，请先添加一个报表填报用途成员。", "DimMemBaseAction_33", "epm-eb-cube");
                    if(OPENAPI.equals(this.getView().getPageId())){
                        throw new KDBizException(tip);
                    }
                    this.getView().showTipNotification(tip);
                    return false;
                }

            } else if (kd.epm.eb.common.utils.StringUtils.equals("10",use)) {
                if(count40 > 0){
                    if(count10 > 0){
                        //粘贴明细成员到有明细、调整用途成员的位置也可以
                    }
                }
            }

        }
        return true;
    }


}
