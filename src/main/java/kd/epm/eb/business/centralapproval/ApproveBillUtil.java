package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.AppBillSubStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillConfig;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApproveMutex;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 集中审批单（eb_centralappbill）的读写
 */
public class ApproveBillUtil {

    static final String ENTITY = "eb_centralappbill";
    static final String ENTRY = "centralapprptentity";
    private static final String MUTEX = "eb_approvemutex";
    private static final String FIELDS = "id,billno,model,reportentity,reportscheme,parentid,centralorg,curnode,substatus,"
            + "hassubitems,billstatus,mainbill,creator,approvetypes,approveconfig_tag,centralshowplan," + ENTRY;

    private static final ApproveBillUtil INSTANCE = new ApproveBillUtil();

    public static ApproveBillUtil getInstance() {
        return INSTANCE;
    }

    /** 符合条件的第一张审批单；没有时为 null */
    public ApproveBill getApproveBill(QFilter filter) {
        List<ApproveBill> bills = getApproveBills(filter);
        return bills.isEmpty() ? null : bills.get(0);
    }

    /** 符合条件的审批单（含申报分录） */
    public List<ApproveBill> getApproveBills(QFilter filter) {
        List<ApproveBill> bills = new ArrayList<>(8);
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, FIELDS, filter.toArray())) {
            bills.add(createApproveBill(row));
        }
        return bills;
    }

    /** 由审批单的数据包（库中的行或表单的数据）构造审批单 */
    public ApproveBill createApproveBill(DynamicObject row) {
        ApproveBill bill = new ApproveBill();
        bill.setId(row.getLong("id"));
        bill.setBillNo(row.getString("billno"));
        bill.setModel(row.getLong("model"));
        bill.setReportEntity(row.getLong("reportentity"));
        bill.setReportScheme(row.getLong("reportscheme"));
        bill.setParentId(row.getLong("parentid"));
        bill.setCentralOrg(row.getLong("centralorg"));
        bill.setCurNode(row.getString("curnode"));
        for (AppBillSubStatusEnum status : AppBillSubStatusEnum.values()) {
            if (status.getNumber().equals(row.getString("substatus"))) {
                bill.setSubStatusEnum(status);
            }
        }
        bill.setHasSubitems(row.getBoolean("hassubitems"));
        bill.setBillStatus(AppBillStatusEnum.getByNumber(row.getString("billstatus")));
        bill.setMainbill(row.getBoolean("mainbill"));
        bill.setCreator(row.getLong("creator"));
        DynamicObjectCollection types = row.getDynamicObjectCollection("approvetypes");
        if (types != null) {
            types.forEach(type -> bill.getApprovetypes().add(type.getLong("fbasedataid")));
        }
        String config = row.getString("approveconfig_tag");
        if (StringUtils.isNotEmpty(config)) {
            bill.getApproveconfig().addAll(SerializationUtils.fromJsonStringToList(config, ApproveBillConfig.class));
        }
        String plan = row.getString("centralshowplan");
        if (StringUtils.isNotEmpty(plan)) {
            bill.setCentralProcessPlan(SerializationUtils.deSerializeFromBase64(plan));
        }
        DynamicObjectCollection entries = row.getDynamicObjectCollection(ENTRY);
        if (entries != null) {
            bill.getApproveBillEntries().addAll(createApproveBillEntries(entries));
        }
        return bill;
    }

    /** 审批单的申报分录 */
    public List<ApproveBillEntry> createApproveBillEntries(DynamicObjectCollection rows) {
        List<ApproveBillEntry> entries = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ApproveBillEntry entry = new ApproveBillEntry();
            entry.setEntity(row.getLong("entity"));
            entry.setCentralEntity(row.getLong("centralentity"));
            entry.setTemplate(row.getLong("template"));
            entry.setReportBillNo(row.getString("reportbillno"));
            entry.setSumBillNo(row.getString("sumbillno"));
            entries.add(entry);
        }
        return entries;
    }

    /** 保存审批单：已有的按 id 更新，新的写入新行（id 回填） */
    public void save(List<ApproveBill> bills) {
        DynamicObject[] rows = new DynamicObject[bills.size()];
        for (int i = 0; i < rows.length; i++) {
            ApproveBill bill = bills.get(i);
            DynamicObject row = IDUtils.isEmptyLong(bill.getId()) ? BusinessDataServiceHelper.newDynamicObject(ENTITY)
                    : BusinessDataServiceHelper.loadSingle(bill.getId(), ENTITY);
            row.set("billno", bill.getBillNo());
            row.set("model", bill.getModel());
            row.set("reportentity", bill.getReportEntity());
            row.set("reportscheme", bill.getReportScheme());
            row.set("parentid", bill.getParentId());
            row.set("centralorg", bill.getCentralOrg());
            row.set("curnode", bill.getCurNode());
            row.set("substatus", bill.getSubStatusEnum() == null ? null : bill.getSubStatusEnum().getNumber());
            row.set("hassubitems", bill.isHasSubitems());
            row.set("billstatus", bill.getBillStatus() == null ? null : bill.getBillStatus().getNumber());
            row.set("mainbill", bill.isMainbill());
            row.set("creator", bill.getCreator());
            DynamicObjectCollection types = row.getDynamicObjectCollection("approvetypes");
            types.clear();
            for (Long typeId : bill.getApprovetypes()) {
                types.addNew().set("fbasedataid", typeId);
            }
            row.set("approveconfig_tag", SerializationUtils.toJsonString(bill.getApproveconfig()));
            DynamicObjectCollection entries = row.getDynamicObjectCollection(ENTRY);
            entries.clear();
            for (ApproveBillEntry entry : bill.getApproveBillEntries()) {
                DynamicObject entryRow = entries.addNew();
                entryRow.set("entity", entry.getEntity());
                entryRow.set("centralentity", entry.getCentralEntity());
                entryRow.set("template", entry.getTemplate());
                entryRow.set("reportbillno", entry.getReportBillNo());
                entryRow.set("sumbillno", entry.getSumBillNo());
            }
            if (bill.getCentralProcessPlan() != null) {
                row.set("centralshowplan", SerializationUtils.serializeToBase64(bill.getCentralProcessPlan()));
            }
            rows[i] = row;
        }
        SaveServiceHelper.save(rows);
        for (int i = 0; i < rows.length; i++) {
            bills.get(i).setId(rows[i].getLong("id"));
        }
    }

    /** 登记审批互斥（eb_approvemutex） */
    public void saveApproveMutex(ApproveMutex mutex) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(MUTEX);
        row.set("billno", mutex.getBillNo());
        row.set("nodenumber", mutex.getNodeNumber());
        row.set("centralschemes", SerializationUtils.toJsonString(mutex.getCentralSchemes()));
        row.set("model", mutex.getModelId());
        row.set("approver", mutex.getApproverId());
        row.set("createdate", mutex.getCreateDate());
        row.set("uniquekey", mutex.getUniqueKey());
        row.set("ipaddress", mutex.getIpAddress());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** 释放该用户在单据该节点登记的互斥 */
    public void releaseMutex(String billNo, String curNode, Long userId, String uniqueKey) {
        DeleteServiceHelper.delete(MUTEX, new QFilter("billno", "=", billNo).and("nodenumber", "=", curNode)
                .and("approver", "=", userId).and("uniquekey", "=", uniqueKey).toArray());
    }
}
