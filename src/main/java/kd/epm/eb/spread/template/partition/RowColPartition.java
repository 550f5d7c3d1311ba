package kd.epm.eb.spread.template.partition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;

/**
 * 模板的行切片或列切片
 */
public class RowColPartition implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 切片上的维度及其成员 */
    private final List<IRowColDimensionEntry> rowColDimensionEntries = new ArrayList<>(4);
    /** 切片上的度量成员 */
    private final List<IMetricDimMmeber> metricDimMmebers = new ArrayList<>(4);

    public List<IRowColDimensionEntry> getRowColDimensionEntries() {
        return rowColDimensionEntries;
    }

    public List<IMetricDimMmeber> getMetricDimMmebers() {
        return metricDimMmebers;
    }
}
