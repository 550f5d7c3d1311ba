package kd.epm.eb.spread.template.partition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 模板的切片设置：行切片与列切片
 */
public class PartitionSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<RowColPartition> rowPartition = new ArrayList<>(16);
    private final List<RowColPartition> colPartition = new ArrayList<>(16);

    public List<RowColPartition> getRowPartition() {
        return rowPartition;
    }

    public List<RowColPartition> getColPartition() {
        return colPartition;
    }
}
