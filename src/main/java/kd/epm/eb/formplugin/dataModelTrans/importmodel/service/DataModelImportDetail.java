package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;

/**
 * 把引出的体系数据写入目标体系：先体系，再维度、视图，其余表单按引出的顺序。每表的第一行为说明行；列名去掉前缀 F
 * 并小写即字段名，体系、维度、视图、上级的 id 换成目标中的 id。新增体系时各行取新 id；引入已有体系时，体系即目标体系，
 * 其余行按编码（及维度、视图）找到的已有行被更新，找不到的新增。
 */
public class DataModelImportDetail {

    private static final String MODEL = "epm_model";

    private DataModelImportParam param;
    private final DataModelImportGetNewValue ids = new DataModelImportGetNewValue();

    public DataModelImportResult importDataLoop(DataModelImportParam importParam) {
        this.param = importParam;
        DataModelImportResult result = new DataModelImportResult();
        JSONObject all = DataModelReadJsonFile.getInstance().readAll(param);
        Set<String> order = new LinkedHashSet<>();
        order.add(MODEL);
        order.add("epm_dimension");
        order.add("eb_dimensionview");
        order.addAll(all.keySet());
        for (String formId : order) {
            JSONObject tables = all.getJSONObject(formId);
            if (tables == null) {
                continue;
            }
            for (String table : tables.keySet()) {
                importTable(formId, table, tables.getJSONArray(table), result);
            }
            if (MODEL.equals(formId)) {
                DataModelImportGetNewValue.modelCacheHelperThreadLocal.set(ModelCacheContext.getOrCreate(param.getToModelID()));
            }
        }
        return result;
    }

    private void importTable(String formId, String table, JSONArray rows, DataModelImportResult result) {
        List<Map<String, Object>> values = new ArrayList<>(rows.size());
        List<DynamicObject> targets = new ArrayList<>(rows.size());
        for (int i = 1; i < rows.size(); i++) {
            Map<String, Object> row = fields(rows.getJSONObject(i));
            if (row.get("number") == null && row.get("shownumber") == null) {
                result.getTipInfos().add(ResManager.loadResFormat("表%1第%2行没有编码，未引入。", "DataModelImportDetail_0",
                        "epm-eb-formplugin", table, i));
                continue;
            }
            DynamicObject target = target(formId, row);
            ids.put(formId, toLong(row.get("id")), target.getLong("id"));
            values.add(row);
            targets.add(target);
        }
        if (MODEL.equals(formId) && param.isExist()) {
            return;
        }
        for (int i = 0; i < targets.size(); i++) {
            DynamicObject target = targets.get(i);
            for (Map.Entry<String, Object> e : values.get(i).entrySet()) {
                String[] ref = DataModelImportGetNewValue.REFERENCES.get(e.getKey());
                if (ref != null) {
                    target.set(ref[0], ids.getNewId(ref[1] == null ? formId : ref[1], toLong(e.getValue())));
                } else if (!"id".equals(e.getKey())) {
                    target.set(e.getKey(), e.getValue());
                }
            }
        }
        if (MODEL.equals(formId) && !targets.isEmpty()) {
            targets.get(0).set("datasource", param.getDatasourceId());
            param.setToModelID(targets.get(0).getLong("id"));
        }
        SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
    }

    /** 引出行的字段：列名去掉前缀 F 并小写（MODELTYPE 为体系的 reporttype） */
    private static Map<String, Object> fields(JSONObject row) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String key = e.getKey().toLowerCase();
            if ("modeltype".equals(key)) {
                key = "reporttype";
            } else if (key.startsWith("f")) {
                key = key.substring(1);
            }
            fields.put(key, e.getValue());
        }
        return fields;
    }

    /** 行写入的目标：引入已有体系时按编码找到的已有行，否则新行 */
    private DynamicObject target(String formId, Map<String, Object> row) {
        if (MODEL.equals(formId) && param.isExist()) {
            return BusinessDataServiceHelper.loadSingle(param.getToModelID(), MODEL);
        }
        if (param.isExist()) {
            QFilter filter = new QFilter("model", "=", param.getToModelID()).and(new QFilter("number", "=", row.get("number")));
            for (String ref : new String[]{"dimensionid", "viewid"}) {
                String[] field = DataModelImportGetNewValue.REFERENCES.get(ref);
                if (row.containsKey(ref)) {
                    filter.and(new QFilter(field[0], "=", ids.getNewId(field[1], toLong(row.get(ref)))));
                }
            }
            DynamicObject found = QueryServiceHelper.queryOne(formId, "id", filter.toArray());
            if (found != null) {
                return BusinessDataServiceHelper.loadSingle(found.getLong("id"), formId);
            }
        }
        DynamicObject created = BusinessDataServiceHelper.newDynamicObject(formId);
        created.set("id", DBServiceHelper.genGlobalLongId());
        return created;
    }

    private static Long toLong(Object value) {
        return value == null || "".equals(value) ? 0L : Long.valueOf(value.toString());
    }
}
