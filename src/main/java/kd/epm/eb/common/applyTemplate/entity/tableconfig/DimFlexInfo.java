package kd.epm.eb.common.applyTemplate.entity.tableconfig;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.eb.common.applyTemplate.TempDimConfig;

/**
 * 表格方案及视图页的维度面板信息：行维度及各维度的设置
 */
public class DimFlexInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty
    private Set<String> rowDims = new LinkedHashSet<>(8);
    @JsonProperty
    private Map<String, TempDimConfig> dimConfigs = new LinkedHashMap<>(8);

    public Set<String> getRowDims() {
        return rowDims;
    }

    public TempDimConfig getDimConfig(String dimNumber) {
        return dimConfigs.get(dimNumber);
    }
}
