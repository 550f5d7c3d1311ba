package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 申报单上一个分录（一个申报模板）的配置：模板、分录的列、维度列的标识
 */
public class EntryTemplateConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private long templateID;
    private List<BaseColumn> entryColumns = new ArrayList<>(16);
    private List<String> dimKeysList = new ArrayList<>(8);
    /** 模板隐藏的维度成员：维度编码 -> 成员 id */
    private Map<String, Long> hiddenDimMemMap = new HashMap<>(4);
    /** 合计行标记的字段 */
    private String subtotalKey;

    public long getTemplateID() {
        return templateID;
    }

    public List<BaseColumn> getEntryColumns() {
        return entryColumns;
    }

    public List<String> getDimKeysList() {
        return dimKeysList;
    }

    public Map<String, Long> getHiddenDimMemMap() {
        return hiddenDimMemMap;
    }

    public String getSubtotalKey() {
        return subtotalKey;
    }

    public void setSubtotalKey(String subtotalKey) {
        this.subtotalKey = subtotalKey;
    }

    /** 行维度列的标识 -> 维度编码 */
    public Map<String, String> selectColumnMapDimNum() {
        Map<String, String> map = new HashMap<>(8);
        for (BaseColumn column : entryColumns) {
            if (column instanceof RowDimensionColumn) {
                map.put(column.getKey(), ((RowDimensionColumn) column).getDimNumber());
            }
        }
        return map;
    }
}
