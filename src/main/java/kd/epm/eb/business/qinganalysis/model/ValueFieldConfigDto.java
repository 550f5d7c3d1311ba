package kd.epm.eb.business.qinganalysis.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 轻分析数据源的数值字段配置：名称、键与各维度成员组合
 */
public class ValueFieldConfigDto {
    private String key;
    private String name;
    private List<DimensionDto> dims = new ArrayList<>();

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<DimensionDto> getDims() { return dims; }
    public void setDims(List<DimensionDto> dims) { this.dims = dims; }

    public void addDim(DimensionDto dim) {
        dims.add(dim);
    }
}
