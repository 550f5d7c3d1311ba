/*
 * Shows a budget decomposition bill in the central-approval view and approval page, and adapts the
 * shared base plugin to this bill type. Before the page opens, it narrows the visible
 * organizations to permitted ones under the bill's split org and records the accounts the user may
 * see. It also rewrites the approval chain so that the bill's decomposition path hangs off the
 * central approval bill, and it merges in the bills that the path references. The approval bill
 * itself is loaded through the bill's source bill id.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.applybill.util.BgApplySplitUtil;
import kd.epm.eb.business.centralapproval.AppBillDataFilterService;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 预算分解单  查看、审批单据插件
 */
public class BgDecomposeBillPlugin extends BaseAppBillShowPlugin {

    private static final Log log = LogFactory.getLog(BgDecomposeBillPlugin.class);

    @Override
    protected void filterDataByPerm() {
        Set<Long> entitySet= showInfo.getEntitySet();
        Long bizModel = showInfo.getBizModel();
        Set<Long> accountSet = AppBillDataFilterService.getInstance().getAccountInPerm(getModelId(),
                bizModel, this.getPermType(), UserUtils.getUserId());
        log.info("CentralAppBillShowPlugin.accountInPerm: " + accountSet.toString());
        log.info("orgSet1: " + entitySet.size());
        // Model admins keep every org in entitySet. Other users keep only the orgs they hold
        // permission on for this business model.
        if (!this.isModelAdmin()){
            Set<Long> permOrgs = this.getDimMemInPerm(SysDimensionEnum.Entity.getNumber(), Collections.singleton(bizModel), this.getPermType());
            entitySet.retainAll(permOrgs);
            log.info("orgSet2: 校验体系权限组织");
        }
        log.info("orgSet2: " + entitySet.size());

        DynamicObject orgDy = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("splitorg");
        // These are the members under the split org. When there are none, every permitted org is
        // kept; otherwise only permitted orgs under the split org remain. For example, children
        // {1,2,3} with permitted {2,3,9} give {2,3}.
        Set<Long> childMems = this.getAllDimensionByMem(this.getModelId(),orgDy.getLong("id"), SysDimensionEnum.Entity.getNumber());
        if (childMems == null || childMems.size() == 0) {
            childMems = entitySet;
        } else {
            childMems.retainAll(entitySet);
        }
        showInfo.setEntitySet(childMems);
        showInfo.setAccountSet(accountSet);
    }

    @Override
    protected void beforeShowApprovePage() {
        super.beforeShowApprovePage();
        String billNo = this.getModel().getDataEntity().getString("billnumber");
        showInfo.setBillNo(billNo);
        CentralAppChain centralAppChain = showInfo.getCentralAppChain();
        String appBillNo = showInfo.getCentralBillNo();
        String stepPath = getModel().getDataEntity().getString("decppath");
        //处理 链路中的各步骤数据
        String[] splitStepNums = stepPath.split("!");
        // The decomposition bill takes the central bill's place at the head of the chain.
        centralAppChain.getHeadElements().remove(appBillNo);
        centralAppChain.getHeadElements().add(billNo);

        //处理从后到前 遍历父子关系
        for (int i = splitStepNums.length - 1; i > 0; i-- ) {
            // decppath joins bill numbers with '!', and each step is the child of the step before
            // it. For "A!B!C" this maps C to {B} and B to {A}, and the next line maps A to the
            // central bill.
            centralAppChain.getElementRelation().put(splitStepNums[i], Collections.singleton(splitStepNums[i-1]));
        }
        centralAppChain.getElementRelation().put(splitStepNums[0], Collections.singleton(appBillNo));

        //处理该预算分解单 引用的预算分解的数据
        Set<String> allChildBillNumbers = BgApplySplitUtil.getInstance().getAllChildBillNumbers(this.getModelId(),stepPath);

        // Bills reached from the decomposition path are merged with those already referenced, so
        // both sets are shown.
        allChildBillNumbers.addAll(showInfo.getRefedBillNos());
        showInfo.setRefedBillNos(allChildBillNumbers);
        showInfo.setCentralAppChain(centralAppChain);
    }

    @Override
    protected BaseShowParameter getBaseShowParameter(){
        BaseShowParameter baseShowParameter = super.getBaseShowParameter();
        // The split org id is passed to the opened page as the custom parameter orderOrgId.
        Long orderOrgId = (Long)getModel().getDataEntity().getLong("splitorg.id");
        baseShowParameter.setCustomParam("orderOrgId",orderOrgId );
        baseShowParameter.setCaption(ResManager.loadKDString("预算分解单", "BgDecomposeBillListPlugin_0", "epm-eb-formplugin"));
        return baseShowParameter;
    }


    @Override
    public String getBillShowType(){
        return ApplyBillType.SPLIT.getNumber();
    }

    @Override
    protected ApproveBill getCurApproveBill(){
        // The central approval bill this decomposition came from is reloaded by the id held in
        // sourcebillid.
        Long applyBillId = this.getModel().getDataEntity().getLong("sourcebillid");
        return ApproveBillUtil.getInstance().getApproveBill(new QFilter("id", "=", applyBillId));
    }

    /**
     * 根据组织成员id和维度获取所有子成员id
     *
     * @param model 体系id
     * @param memberId 组织成员id
     * @param dimensionNum 维度编码
     * @return 子成员id集合
     */
    private Set<Long> getAllDimensionByMem(Long model, Long memberId, String dimensionNum) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);
        // The member is always looked up in the Entity dimension, whatever dimensionNum is. Only
        // the subtree walk uses dimensionNum.
        Member curMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),memberId);
        List<Member> members = modelCacheHelper.getMemberSort(dimensionNum, curMember.getNumber(), RangeEnum.ALL.getIndex());
        // An empty set, not null, is returned when there are no members, so the caller falls back
        // to the permitted orgs.
        if (members == null || members.size() == 0) {
            return new HashSet<>(16);
        }
        return members.stream()
                .map(BaseCache::getId)
                .collect(Collectors.toSet());

    }
}
