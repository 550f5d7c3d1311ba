package kd.epm.eb.common.dimension.dimensionrelation;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 维度关系方案（epm_dimensionrelation）：按顺序的维度，第一个为主维度。
 */
public class DimRelation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;
    private final Long modelId;
    private final boolean enable;
    /** 成员关系记录字段（dimension{序号}） -> 维度 */
    private final Map<String, DimRelationEntry> dimMap = new LinkedHashMap<>(8);

    public DimRelation(Long id, String number, String name, Long modelId, boolean enable) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.modelId = modelId;
        this.enable = enable;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Long getModelId() {
        return modelId;
    }

    public boolean isEnable() {
        return enable;
    }

    public Map<String, DimRelationEntry> getDimMap() {
        return dimMap;
    }

    public void addEntry(DimRelationEntry entry) {
        dimMap.put(entry.getField(), entry);
    }
}
