package kd.epm.eb.business.centralapproval;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 集中审批单显示数据的过滤：单据分录涉及的申报单、模板、组织，用户有权限的维度成员
 */
public class AppBillDataFilterService {

    private static final AppBillDataFilterService INSTANCE = new AppBillDataFilterService();

    public static AppBillDataFilterService getInstance() {
        return INSTANCE;
    }

    /**
     * 用户在各业务模型下有权限的维度成员（权限按当前用户取，userId 为当前用户）；维度不受权限控制时为全部成员
     */
    public Set<Long> getDimMemInPerm(String dimNumber, Set<Long> bizModels, Long modelId, DataPermTypeEnum perm, Long userId) {
        Set<Long> ids = new HashSet<>(16);
        for (Long bizModel : bizModels) {
            Set<Long> permIds = DimMembPermHelper.getPermMembIds(dimNumber, modelId, bizModel, perm, true);
            if (permIds == null) {
                ModelCacheContext.getOrCreate(modelId).getMembers(dimNumber).forEach(m -> ids.add(m.getId()));
            } else {
                ids.addAll(permIds);
            }
        }
        return ids;
    }

    /** 用户在业务模型下有权限的科目 */
    public Set<Long> getAccountInPerm(Long modelId, Long bizModel, DataPermTypeEnum perm, Long userId) {
        return getDimMemInPerm(SysDimensionEnum.Account.getNumber(), Collections.singleton(bizModel), modelId, perm, userId);
    }

    /** 分录涉及的申报单与汇总单编号（无编号记 "0"）、模板、体系中仍在的申报组织 */
    public void getEntryInfos(List<ApproveBillEntry> entries, Set<String> reportBillNos, Set<Long> templates,
                              Set<Long> orgs, Long modelId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        for (ApproveBillEntry entry : entries) {
            reportBillNos.add(StringUtils.isEmpty(entry.getReportBillNo()) ? "0" : entry.getReportBillNo());
            if (StringUtils.isNotEmpty(entry.getSumBillNo())) {
                reportBillNos.add(entry.getSumBillNo());
            }
            templates.add(entry.getTemplate());
            if (modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entry.getEntity()) != null) {
                orgs.add(entry.getEntity());
            }
        }
    }
}
