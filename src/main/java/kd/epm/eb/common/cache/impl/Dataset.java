package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 数据集（eb_dataset）：所属业务模型、包含的维度及各维度使用的视图。
 */
public class Dataset extends BaseCache {

    private static final long serialVersionUID = 1L;

    private Long modelId = 0L;
    private Long businessModelId = 0L;
    private final List<Long> dimensionIds = new ArrayList<>(16);
    private final Map<String, Dimension> dimensions = new LinkedHashMap<>(16);
    private final Map<String, Long> viewIds = new LinkedHashMap<>(16);

    public Dataset() {
    }

    public Dataset(Long id, String number) {
        super(id, number, null);
    }

    public Dataset(Long id, String number, String name) {
        super(id, number, name);
    }

    public static Dataset of(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        Dataset dataset = new Dataset(obj.getLong("id"), obj.getString("number"), obj.getString("name"));
        if (obj.containsProperty("model")) {
            dataset.setModelId(refId(obj.get("model")));
        }
        if (obj.containsProperty("businessmodel")) {
            dataset.setBusinessModelId(refId(obj.get("businessmodel")));
        }
        if (obj.containsProperty("entryentity")) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : rows) {
                Long dimId = refId(row.get("datasetdim"));
                if (dimId != null && dimId != 0L) {
                    dataset.dimensionIds.add(dimId);
                }
            }
        }
        return dataset;
    }

    static Long refId(Object value) {
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? 0L : Long.valueOf(pk.toString());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null && !value.toString().trim().isEmpty()) {
            return Long.valueOf(value.toString().trim());
        }
        return 0L;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBusinessModelId() {
        return businessModelId;
    }

    public void setBusinessModelId(Long businessModelId) {
        this.businessModelId = businessModelId == null ? 0L : businessModelId;
    }

    public List<Long> getDimensionIds() {
        return dimensionIds;
    }

    public void addDimension(Dimension dimension) {
        if (dimension == null) {
            return;
        }
        dimensions.put(dimension.getNumber(), dimension);
        if (!dimensionIds.contains(dimension.getId())) {
            dimensionIds.add(dimension.getId());
        }
    }

    public Map<String, Dimension> getDimensions() {
        return dimensions;
    }

    public List<Dimension> getDimensionList() {
        return new ArrayList<>(dimensions.values());
    }

    public void addViewIds(Map<String, Long> views) {
        if (views != null) {
            viewIds.putAll(views);
        }
    }

    /** 维度编码 -> 视图id */
    public Map<String, Long> getViewIds() {
        return viewIds;
    }
}
