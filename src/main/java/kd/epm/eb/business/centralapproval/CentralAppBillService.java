package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 集中审批单的拆分：在流程的拆单节点，按归口方案（eb_centralrelscheme）的归口组织为主单生成分解单
 */
public class CentralAppBillService {

    private static final Log log = LogFactory.getLog(CentralAppBillService.class);

    private static final CentralAppBillService INSTANCE = new CentralAppBillService();

    public static CentralAppBillService getInstance() {
        return INSTANCE;
    }

    /**
     * 每个归口方案的归口组织一张分解单（编号为主单编号-序号，parentid 为主单，当前节点为拆单节点）；
     * 主单已有的分解单不再重复生成
     */
    public void splitBillHandle(ApproveBill mainBill, Set<Long> centralSchemaIds, String auditNode) {
        if (centralSchemaIds.isEmpty()) {
            log.info("splitBillHandle: no central scheme for " + mainBill.getBillNo());
            return;
        }
        Set<Long> existingOrgs = new HashSet<>(8);
        DynamicObjectCollection existing = QueryServiceHelper.query(ApproveBillUtil.ENTITY, "centralorg",
                new QFilter("parentid", "=", mainBill.getId()).toArray());
        existing.forEach(sub -> existingOrgs.add(sub.getLong("centralorg")));
        int seq = existing.size();
        List<ApproveBill> subBills = new ArrayList<>(centralSchemaIds.size());
        for (DynamicObject scheme : QueryServiceHelper.query("eb_centralrelscheme", "entity", new QFilter("id", "in",
                centralSchemaIds).toArray(), "id")) {
            Long centralOrg = scheme.getLong("entity");
            if (!existingOrgs.add(centralOrg)) {
                continue;
            }
            ApproveBill sub = new ApproveBill();
            sub.setBillNo(mainBill.getBillNo() + "-" + (++seq));
            sub.setModel(mainBill.getModel());
            sub.setReportEntity(mainBill.getReportEntity());
            sub.setReportScheme(mainBill.getReportScheme());
            sub.setParentId(mainBill.getId());
            sub.setCentralOrg(centralOrg);
            sub.setCurNode(auditNode);
            subBills.add(sub);
        }
        if (!subBills.isEmpty()) {
            ApproveBillUtil.getInstance().save(subBills);
        }
    }

    /**
     * 审批类型 -> 其归口方案（多选 centralscheme）中归口组织是申报组织或其上级的方案
     */
    public Map<Long, Set<Long>> getCentralSchemaIds(List<DynamicObject> approveTypes, Long reportEntity,
                                                    IModelCacheHelper modelCacheHelper) {
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), reportEntity);
        Set<Long> orgs = member == null ? new HashSet<>(1) : modelCacheHelper.getParents(member, true).stream()
                .map(Member::getId).collect(Collectors.toSet());
        Map<Long, Set<Long>> result = new HashMap<>(approveTypes.size());
        for (DynamicObject type : approveTypes) {
            Set<Long> schemes = new HashSet<>(4);
            DynamicObjectCollection selected = type.getDynamicObjectCollection("centralscheme");
            if (selected != null) {
                for (DynamicObject scheme : selected) {
                    if (orgs.contains(scheme.getLong("fbasedataid.entity"))) {
                        schemes.add(scheme.getLong("fbasedataid"));
                    }
                }
            }
            result.put(type.getLong("id"), schemes);
        }
        return result;
    }

    /**
     * 模板 -> (行维度编码 -> 列标识)；模板的数据所在的申报单分录（tablename）放入 tableNames
     */
    public Map<Long, Map<String, String>> getTemlateDimonColumn(Set<Long> templateIds, Map<Long, String> tableNames) {
        Map<Long, Map<String, String>> result = new HashMap<>(templateIds.size());
        for (DynamicObject template : BusinessDataServiceHelper.loadFromCache(templateIds.toArray(), "eb_applytemplate").values()) {
            Map<String, String> dimColumns = new HashMap<>(8);
            for (BaseColumn column : ApplyTemplateUtils.getEntrycfgByApplyTemplate(template).getColumns()) {
                if (column instanceof RowDimensionColumn) {
                    dimColumns.put(((RowDimensionColumn) column).getDimNumber(), column.getKey());
                }
            }
            result.put(template.getLong("id"), dimColumns);
            tableNames.put(template.getLong("id"), template.getString("tablename"));
        }
        return result;
    }

    /**
     * 归口关系（eb_centralrelation）按方案：每条关系的 meminfojson（维度编码 -> 成员编码）化为 维度编码 -> 成员 id；
     * 不在启用期内的关系不取；用到的维度放入 centralDims
     */
    public Map<Long, List<Map<String, Set<Long>>>> getCentralRelations(List<DynamicObject> relations,
                                                                       IModelCacheHelper modelCacheHelper, Set<String> centralDims) {
        Map<Long, List<Map<String, Set<Long>>>> result = new LinkedHashMap<>(relations.size());
        Date now = TimeServiceHelper.now();
        for (DynamicObject relation : relations) {
            Date enable = relation.getDate("enabledate");
            Date disable = relation.getDate("disabledate");
            if (enable != null && enable.after(now) || disable != null && disable.before(now)) {
                continue;
            }
            Map<String, Set<Long>> dimMembers = new HashMap<>(4);
            JSONObject json = JSONObject.parseObject(relation.getString("meminfojson"));
            for (String dim : json.keySet()) {
                Set<Long> ids = new HashSet<>(8);
                for (Object number : json.getJSONArray(dim)) {
                    Member member = modelCacheHelper.getMember(dim, number.toString());
                    if (member != null) {
                        ids.add(member.getId());
                    }
                }
                dimMembers.put(dim, ids);
                centralDims.add(dim);
            }
            result.computeIfAbsent(relation.getLong("scheme"), k -> new ArrayList<>(4)).add(dimMembers);
        }
        return result;
    }

    /**
     * 审批单的申报单（或只其中编号为 reportBillNo 的一张）在模板 tableName 分录中的数据行，每行为模板主表格列（h）的值，
     * 引用取 id
     */
    public List<Object[]> queryDataFromDb(ApproveBill bill, Long templateId, String reportBillNo, String tableName,
                                          ColumnList columnList) {
        Set<String> billNos = new HashSet<>(8);
        for (ApproveBillEntry entry : bill.getApproveBillEntries()) {
            if (templateId.equals(entry.getTemplate())
                    && (StringUtils.isEmpty(reportBillNo) || reportBillNo.equals(entry.getReportBillNo()))) {
                billNos.add(entry.getReportBillNo());
            }
        }
        List<BaseColumn> columns = columnList.getColumns().stream().filter(c -> "h".equals(c.getCategory()))
                .collect(Collectors.toList());
        List<Object[]> rows = new ArrayList<>(16);
        for (DynamicObject applyBill : BusinessDataServiceHelper.load("eb_bgapplybill", "billnumber," + tableName,
                new QFilter("billnumber", "in", billNos).toArray())) {
            DynamicObjectCollection entries = applyBill.getDynamicObjectCollection(tableName);
            for (DynamicObject entry : entries == null ? new DynamicObjectCollection() : entries) {
                Object[] row = new Object[columns.size()];
                for (int i = 0; i < row.length; i++) {
                    Object value = entry.get(columns.get(i).getKey());
                    row[i] = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** 是否有一行在每个给定维度列上的成员都在归口关系的成员内 */
    public boolean filterRows(List<Object[]> rows, Map<String, Set<Long>> dimMembers, Map<String, Integer> dimIndexes) {
        for (Object[] row : rows) {
            boolean match = true;
            for (Map.Entry<String, Integer> dimIndex : dimIndexes.entrySet()) {
                Set<Long> members = dimMembers.get(dimIndex.getKey());
                if (members != null && dimIndex.getValue() != null
                        && !members.contains(ConvertUtils.toLong(row[dimIndex.getValue()]))) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return true;
            }
        }
        return false;
    }

    public Long getUserId() {
        return UserUtils.getUserId();
    }

    /** 当前用户是否体系管理员 */
    public boolean isModelAdmin(Long modelId) {
        return ModelServiceHelper.isModelManager(modelId);
    }

    /** 审批单所在体系中编码为 planNumbers（逗号分隔）的集中审批方案及其归口方案 */
    public List<ApprovePlan> getPlanByCenApproveBill(ApproveBill bill, String planNumbers) {
        Set<String> numbers = new HashSet<>(Arrays.asList(planNumbers.trim().split(",")));
        Map<String, ApprovePlan> plans = new LinkedHashMap<>(numbers.size());
        for (DynamicObject row : QueryServiceHelper.query("eb_approveplan", "number,entryentity.centralscheme as scheme",
                new QFilter("model", "=", bill.getModel()).and("number", "in", numbers).toArray())) {
            ApprovePlan plan = plans.computeIfAbsent(row.getString("number"), k -> new ApprovePlan());
            plan.setNumber(row.getString("number"));
            if (row.getLong("scheme") != 0L) {
                plan.getCentralSchemes().add(row.getLong("scheme"));
            }
        }
        return new ArrayList<>(plans.values());
    }

    /** 分录来自汇总单时为汇总审核，否则为申报审核 */
    public String getAuditBillType(List<ApproveBillEntry> entries) {
        boolean collect = entries.stream().anyMatch(e -> StringUtils.isNotEmpty(e.getSumBillNo()));
        return (collect ? ApplyBillType.COLLECYAUDIT : ApplyBillType.APPLYAUDIT).getNumber();
    }

    /**
     * 审批单的审批链：链头为审批单；申报单汇入其汇总单（无汇总单时汇入审批单），汇总单与分解出的子单汇入审批单
     */
    public CentralAppChain getCentralAppChainByBills(String billNo, Long modelId) {
        CentralAppChain chain = new CentralAppChain();
        chain.getHeadElements().add(billNo);
        ApproveBill bill = ApproveBillUtil.getInstance().getApproveBill(new QFilter("billno", "=", billNo).and("model", "=", modelId));
        if (bill == null) {
            return chain;
        }
        Map<String, Set<String>> relation = chain.getElementRelation();
        for (ApproveBillEntry entry : bill.getApproveBillEntries()) {
            String sumBillNo = entry.getSumBillNo();
            if (StringUtils.isNotEmpty(sumBillNo)) {
                relation.computeIfAbsent(sumBillNo, k -> new HashSet<>(1)).add(billNo);
            }
            if (StringUtils.isNotEmpty(entry.getReportBillNo())) {
                relation.computeIfAbsent(entry.getReportBillNo(), k -> new HashSet<>(1))
                        .add(StringUtils.isNotEmpty(sumBillNo) ? sumBillNo : billNo);
            }
        }
        for (DynamicObject sub : QueryServiceHelper.query(ApproveBillUtil.ENTITY, "billno",
                new QFilter("parentid", "=", bill.getId()).toArray())) {
            relation.computeIfAbsent(sub.getString("billno"), k -> new HashSet<>(1)).add(billNo);
        }
        return chain;
    }

    /** 链上自链头到每张末端单据的各条路径 */
    public List<List<String>> getCentralAppChains(CentralAppChain chain) {
        Map<String, Set<String>> relation = chain.getElementRelation();
        Set<String> uppers = new HashSet<>(16);
        relation.values().forEach(uppers::addAll);
        List<List<String>> paths = new ArrayList<>(relation.size());
        for (String element : relation.keySet()) {
            if (uppers.contains(element)) {
                continue;
            }
            List<String> path = new ArrayList<>(4);
            for (String cur = element; cur != null && !path.contains(cur); ) {
                path.add(0, cur);
                Set<String> next = relation.get(cur);
                cur = next == null || next.isEmpty() ? null : next.iterator().next();
            }
            paths.add(path);
        }
        return paths;
    }

    /** 审批链上的全部单据编号 */
    public Set<String> getCentralAppChainsBillSet(CentralAppChain chain) {
        Set<String> bills = new HashSet<>(chain.getHeadElements());
        chain.getElementRelation().forEach((bill, uppers) -> {
            bills.add(bill);
            bills.addAll(uppers);
        });
        return bills;
    }

    /** 编号在 billNumbers 中的审批单所含的申报单与汇总单编号 */
    public Set<String> getAllApplyBillNumbers(Set<String> billNumbers) {
        Set<String> applyBills = new HashSet<>(16);
        for (ApproveBill bill : ApproveBillUtil.getInstance().getApproveBills(new QFilter("billno", "in", billNumbers))) {
            for (ApproveBillEntry entry : bill.getApproveBillEntries()) {
                addIfNotEmpty(applyBills, entry.getReportBillNo());
                addIfNotEmpty(applyBills, entry.getSumBillNo());
            }
        }
        return applyBills;
    }

    /** 汇总单 applyBillNumber 所汇总（引用）的申报单编号 */
    public Set<String> getRefedBillNums(String applyBillNumber, Long modelId) {
        Set<String> refed = new HashSet<>(16);
        for (ApproveBill bill : ApproveBillUtil.getInstance().getApproveBills(new QFilter("model", "=", modelId))) {
            for (ApproveBillEntry entry : bill.getApproveBillEntries()) {
                if (applyBillNumber.equals(entry.getSumBillNo())) {
                    addIfNotEmpty(refed, entry.getReportBillNo());
                }
            }
        }
        return refed;
    }

    private void addIfNotEmpty(Set<String> billNos, String billNo) {
        if (StringUtils.isNotEmpty(billNo)) {
            billNos.add(billNo);
        }
    }
}
