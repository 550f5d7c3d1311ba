package kd.epm.eb.business.rejectbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.rejectbill.entity.RejectLog;
import kd.epm.eb.business.rejectbill.entity.RejectLogDetail;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;

/**
 * 审批单退回记录（eb_rejectlog：审批单号 spbillnumber、模板 template、退回单号 bhbillnumber、状态 rejectstatus、
 * 被退回的行 datajson，分录 entryentity：isupdate、olddatajson、newdatajson）
 */
public class RejectBillService {

    private static final RejectBillService INSTANCE = new RejectBillService();

    public static RejectBillService getInstance() {
        return INSTANCE;
    }

    public List<RejectLog> listRejectLogBySpnumber(String spNumber) {
        return getRejectLogsByFilter(new QFilter("spbillnumber", "=", spNumber));
    }

    public List<RejectLog> getRejectLogsByFilter(QFilter filter) {
        List<RejectLog> logs = new ArrayList<>(8);
        for (DynamicObject row : BusinessDataServiceHelper.load("eb_rejectlog",
                "template,bhbillnumber,rejectstatus,datajson,entryentity", filter.toArray())) {
            RejectLog log = new RejectLog();
            log.setTemplateId(row.getLong("template"));
            log.setBhbillNumber(row.getString("bhbillnumber"));
            log.setRejectStatus(row.getString("rejectstatus"));
            log.setDataJson(row.getString("datajson"));
            for (DynamicObject detail : row.getDynamicObjectCollection("entryentity")) {
                log.getRejectLogDetails().add(new RejectLogDetail(detail.getString("isupdate"),
                        detail.getString("olddatajson"), detail.getString("newdatajson")));
            }
            logs.add(log);
        }
        return logs;
    }

    /**
     * 明细行调整前（old）、后（new）的数据；其中的对象只留给定列的值
     */
    public Map<String, Object[]> getOldRowData(RejectLogDetail detail, List<BaseColumn> columns) {
        Map<String, Object[]> data = new HashMap<>(2);
        data.put("old", rowData(detail.getOldDataJson(), columns));
        data.put("new", rowData(detail.getNewDataJson(), columns));
        return data;
    }

    @SuppressWarnings("unchecked")
    private static Object[] rowData(String json, List<BaseColumn> columns) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        List<Object> items = SerializationUtils.fromJsonString(json, List.class);
        for (Object item : items) {
            if (item instanceof Map) {
                ((Map<String, Object>) item).keySet().removeIf(k -> columns.stream().noneMatch(c -> c.getKey().equals(k)));
            }
        }
        return items.toArray();
    }

    /** 两行在维度列上的值不同时为 true */
    public boolean compareTowRowDataDim(Object[] oldRow, Object[] newRow, List<String> dimKeys) {
        Map<String, Object> oldValues = values(oldRow);
        Map<String, Object> newValues = values(newRow);
        for (String key : dimKeys) {
            if (!Objects.equals(String.valueOf(oldValues.get(key)), String.valueOf(newValues.get(key)))) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> values(Object[] row) {
        Map<String, Object> values = new HashMap<>(16);
        for (Object item : row) {
            if (item instanceof Map) {
                values.putAll((Map<String, Object>) item);
            }
        }
        return values;
    }
}
