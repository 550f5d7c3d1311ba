package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.centralapproval.AppAdjustRecord;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 审批调整记录（eb_appadjustrecord）的读写
 */
public class ApproveRecordUtil {

    private static final String ENTITY = "eb_appadjustrecord";

    private static final ApproveRecordUtil INSTANCE = new ApproveRecordUtil();

    public static ApproveRecordUtil getInstance() {
        return INSTANCE;
    }

    public List<AppAdjustRecord> getAppAdjustRecords(QFilter filter) {
        List<AppAdjustRecord> records = new ArrayList<>(16);
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "approvebillno,template,rowdims,colkey,oldvalue,newvalue",
                filter.toArray())) {
            AppAdjustRecord record = new AppAdjustRecord();
            record.setApproveBillNo(row.getString("approvebillno"));
            record.setTemplateId(row.getLong("template"));
            Map<String, Number> dims = SerializationUtils.fromJsonString(row.getString("rowdims"), Map.class);
            dims.forEach((k, v) -> record.getRowDimMembs().put(k, v.longValue()));
            record.setColumnKey(row.getString("colkey"));
            record.setOldValue(row.getBigDecimal("oldvalue"));
            record.setNewValue(row.getBigDecimal("newvalue"));
            records.add(record);
        }
        return records;
    }

    /**
     * 记下单据在审批节点上的调整：每条调整一行，连同模板隐藏的与列映射的维度成员、所用的审批方案和归口方案
     */
    public void saveAdjustRecord(List<AuditRecordObj> records, Map<Long, Map<String, Long>> hideDimMap,
                                 Map<String, Map<String, Long>> colDimMap, Set<String> plans, Set<Long> centralSchemes,
                                 Long modelId, String billNumber, String recordType, String remark, String nodeNumber,
                                 String nodeName) {
        DynamicObject[] rows = new DynamicObject[records.size()];
        for (int i = 0; i < rows.length; i++) {
            AuditRecordObj record = records.get(i);
            Map<String, Long> otherDims = new HashMap<>(8);
            otherDims.putAll(hideDimMap.getOrDefault(record.getTemplateId(), new HashMap<>(0)));
            otherDims.putAll(colDimMap.getOrDefault(record.getColumnKey(), new HashMap<>(0)));
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("model", modelId);
            row.set("approvebillno", billNumber);
            row.set("template", record.getTemplateId());
            row.set("rowdims", SerializationUtils.toJsonString(record.getRowDimMembs()));
            row.set("otherdims", SerializationUtils.toJsonString(otherDims));
            row.set("colkey", record.getColumnKey());
            row.set("oldvalue", record.getOldValue());
            row.set("newvalue", record.getNewValue());
            row.set("plans", String.join(",", plans));
            row.set("centralschemes", SerializationUtils.toJsonString(centralSchemes));
            row.set("type", recordType);
            row.set("remark", remark);
            row.set("nodenumber", nodeNumber);
            row.set("nodename", nodeName);
            row.set("creator", UserUtils.getUserId());
            row.set("createdate", TimeServiceHelper.now());
            rows[i] = row;
        }
        SaveServiceHelper.save(rows);
    }
}
