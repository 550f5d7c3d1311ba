package kd.epm.eb.business.applybill.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 申请模板（eb_applytemplate）的列配置
 */
public class ApplyTemplateUtils {

    /** 模板的列配置（entrycfgjson_tag）；未配置时为空列集 */
    public static ColumnList getEntrycfgByApplyTemplate(DynamicObject template) {
        String json = template == null ? null : template.getString("entrycfgjson_tag");
        return StringUtils.isEmpty(json) ? new ColumnList() : SerializationUtils.fromJsonString(json, ColumnList.class);
    }

    /** 列标识 -> 列在给定列中的位置 */
    public static Map<String, Integer> getColumnIndexMap(List<BaseColumn> columns) {
        Map<String, Integer> indexes = new HashMap<>(columns.size());
        for (int i = 0; i < columns.size(); i++) {
            indexes.put(columns.get(i).getKey(), i);
        }
        return indexes;
    }
}
