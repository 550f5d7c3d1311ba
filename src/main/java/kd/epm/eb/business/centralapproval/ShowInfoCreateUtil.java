package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.centralapproval.ApproveAdjDimTypeEnum;
import kd.epm.eb.common.centralapproval.ApproveAdjustDimEntry;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 集中审批单打开审批页面的信息（CentralAppShowInfo）的构造与按方案、权限的过滤
 */
public class ShowInfoCreateUtil {

    private static final ShowInfoCreateUtil INSTANCE = new ShowInfoCreateUtil();

    public static ShowInfoCreateUtil getInstance() {
        return INSTANCE;
    }

    /** 单据、状态，及分录（entries 为 null 时取单据的分录）涉及的申报单、模板、组织与模板的业务模型 */
    public void initBaseShowInfo(CentralAppShowInfo showInfo, ApproveBill bill, List<ApproveBillEntry> entries) {
        showInfo.setBillNo(bill.getBillNo());
        showInfo.setCentralBillNo(bill.getBillNo());
        showInfo.setModel(bill.getModel());
        showInfo.setStatus(bill.getBillStatus().getNumber());
        AppBillDataFilterService.getInstance().getEntryInfos(entries == null ? bill.getApproveBillEntries() : entries,
                showInfo.getReportBillNos(), showInfo.getTemplates(), showInfo.getEntitySet(), bill.getModel());
        showInfo.getReportBillNos().remove("0");
        if (!showInfo.getTemplates().isEmpty()) {
            DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(showInfo.getTemplates().iterator().next(),
                    "eb_applytemplate");
            if (template != null) {
                showInfo.setBizModel(template.getLong("dataset.businessmodel.id"));
            }
        }
    }

    /** 审批链，及单据引用的申报单 */
    public void initShowInfoBaseData(CentralAppShowInfo showInfo, ApproveBill bill) {
        showInfo.setCentralAppChain(CentralAppBillService.getInstance().getCentralAppChainByBills(bill.getBillNo(), bill.getModel()));
        showInfo.getRefedBillNos().addAll(showInfo.getReportBillNos());
    }

    /** 只留审批方案的归口方案所审批的组织与科目；记下所用方案及其调整维度成员 */
    public void filterDataByPlan(CentralAppShowInfo showInfo, ApproveBill bill, List<ApprovePlan> plans) {
        List<Long> schemeIds = new ArrayList<>(8);
        for (ApprovePlan plan : plans) {
            schemeIds.addAll(plan.getCentralSchemes());
            showInfo.getCurPlans().add(plan.getNumber());
        }
        Set<Long> entities = new HashSet<>(16);
        Set<Long> accounts = new HashSet<>(16);
        for (CentralScheme scheme : ApprovePlanUtil.getInstance().getCentralSchemesById(schemeIds, true)) {
            entities.addAll(scheme.getEntities());
            accounts.addAll(scheme.getAccounts());
        }
        showInfo.getEntitySet().retainAll(entities);
        showInfo.setAccountSet(accounts);
        showInfo.setAppDimMemLevel(getAppDimMemLevel(showInfo, bill, plans));
    }

    /** 各调整维度可调的成员：指定成员，或按层级取到该层级（含）为止的成员 */
    public Map<String, Set<Long>> getAppDimMemLevel(CentralAppShowInfo showInfo, ApproveBill bill, List<ApprovePlan> plans) {
        Map<String, Set<Long>> result = new HashMap<>(8);
        for (ApprovePlan plan : plans) {
            for (ApproveAdjustDimEntry entry : plan.getAppDimMemLevel()) {
                if (entry.getDimNumber() == null) {
                    continue;
                }
                Set<Long> members = result.computeIfAbsent(entry.getDimNumber(), k -> new HashSet<>(16));
                if (entry.getType() == ApproveAdjDimTypeEnum.RangeTypeEnum.LEVEL) {
                    int level = entry.getLevel() == null ? 0 : Integer.parseInt(entry.getLevel().trim());
                    for (Member member : ModelCacheContext.getOrCreate(bill.getModel()).getMembers(entry.getDimNumber())) {
                        if (member.getLevel() <= level) {
                            members.add(member.getId());
                        }
                    }
                } else {
                    members.addAll(entry.getMembers());
                }
            }
        }
        return result;
    }

    /** 非体系管理员只见有权限的组织；科目取有权限的（已按方案取了科目时取其中有权限的） */
    public void filterDataByPerm(CentralAppShowInfo showInfo, Long modelId, DataPermTypeEnum permType) {
        AppBillDataFilterService service = AppBillDataFilterService.getInstance();
        Long userId = UserUtils.getUserId();
        if (!CentralAppBillService.getInstance().isModelAdmin(modelId)) {
            showInfo.getEntitySet().retainAll(service.getDimMemInPerm(SysDimensionEnum.Entity.getNumber(),
                    Collections.singleton(showInfo.getBizModel()), modelId, permType, userId));
        }
        Set<Long> accounts = service.getAccountInPerm(modelId, showInfo.getBizModel(), permType, userId);
        if (!showInfo.getAccountSet().isEmpty()) {
            accounts.retainAll(showInfo.getAccountSet());
        }
        showInfo.setAccountSet(accounts);
    }

    /** 单据状态，及（未另取时）单据的审批配置 */
    public void initApproveInfo(ApproveBill bill, CentralAppShowInfo showInfo) {
        showInfo.setStatus(bill.getBillStatus().getNumber());
        if (showInfo.getApproveBillConfigs().isEmpty()) {
            showInfo.getApproveBillConfigs().addAll(bill.getApproveconfig());
        }
    }
}
