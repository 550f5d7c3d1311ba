package kd.epm.eb.business.applybill.util;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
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

    /** 审批页面加的驳回状态列的标识前缀 */
    public static final String FIELD_REJECT_STATUS = "rejectstatus";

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

    /** 列映射的维度成员；列不映射维度时为 null */
    public static List<DataMapDimension> getColDimColumnMembInfo(BaseColumn column) {
        return column.getDataMapDimensions();
    }

    /** 各明细分录模板隐藏的维度成员（模板 -> 维度编码 -> 成员），及各列映射的维度成员（列标识 -> 维度编码 -> 成员） */
    public static void selectDimMembInfoOnTemp(BgApplyENtryInfo entryInfo, Map<Long, Map<String, Long>> hideDimMap,
                                               Map<String, Map<String, Long>> colDimMap, IModelCacheHelper modelCacheHelper) {
        entryInfo.getEntryTemplateConfig().forEach((entryKey, config) -> {
            if (BgApplyBillUtils.getInstance().isBizEntry(entryKey)) {
                return;
            }
            hideDimMap.put(config.getTemplateID(), new HashMap<>(config.getHiddenDimMemMap()));
            for (BaseColumn column : config.getEntryColumns()) {
                List<DataMapDimension> dims = getColDimColumnMembInfo(column);
                if (dims == null) {
                    continue;
                }
                Map<String, Long> members = colDimMap.computeIfAbsent(column.getKey(), k -> new HashMap<>(4));
                for (DataMapDimension dim : dims) {
                    Dimension dimension = modelCacheHelper.getDimension(dim.getDimensionId());
                    members.put(dimension == null ? dim.getDimNum() : dimension.getNumber(), dim.getDimensionRememberId());
                }
            }
        });
    }
}
