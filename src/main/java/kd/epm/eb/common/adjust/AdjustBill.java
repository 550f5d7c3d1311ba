package kd.epm.eb.common.adjust;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.model.Pair;

/**
 * 调整单的取数对象：体系，及各分录行（界面行号）在每个期间上的完整维度组合（维度编码 -> 成员编码）
 */
public class AdjustBill {

    private final Long modelId;
    private final List<Pair<Integer, Map<String, String>>> rows = new ArrayList<>(16);

    public AdjustBill(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void addRow(int row, Map<String, String> members) {
        rows.add(new Pair<>(row, members));
    }

    public List<Pair<Integer, Map<String, String>>> getRows() {
        return rows;
    }
}
