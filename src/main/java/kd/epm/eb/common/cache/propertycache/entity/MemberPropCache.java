package kd.epm.eb.common.cache.propertycache.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * 体系的成员属性缓存：自定义属性（eb_customproperty）、属性值（eb_custompropertyvalue），
 * 以及成员（成员实体分录 memberpropertyvalue.propertyvalue）与属性值的对应。
 */
public class MemberPropCache {

    private final Long modelId;
    private final Map<Long, CustomProperty> properties = new LinkedHashMap<>(16);
    private final Map<Long, CustomPropertyValue> values = new LinkedHashMap<>(64);
    /** 维度编码!属性编码 -> 属性 */
    private final Map<String, CustomProperty> propertyByKey = new HashMap<>(16);
    /** 维度编码!属性编码!属性值编码 -> 属性值 */
    private final Map<String, CustomPropertyValue> valueByKey = new HashMap<>(64);
    private final Map<Long, String> dimNumberById = new HashMap<>(16);
    /** 属性值 id -> 成员 id */
    private final Map<Long, Set<Long>> membersByValue = new HashMap<>(64);

    public MemberPropCache(Long modelId) {
        this.modelId = modelId;
        load();
    }

    private void load() {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (Dimension dim : modelCache.getDimensionList()) {
            dimNumberById.put(dim.getId(), dim.getNumber());
        }

        QFilter[] filters = new QFilter[]{new QFilter("model", "=", modelId)};
        for (DynamicObject row : QueryServiceHelper.query("eb_customproperty", "id,number,name,dimension,dseq", filters, "dseq,id")) {
            CustomProperty prop = new CustomProperty(row.getLong("id"), row.getString("number"), row.getString("name"),
                    row.getLong("dimension"), row.getInt("dseq"));
            properties.put(prop.getId(), prop);
            propertyByKey.put(dimNumberById.get(prop.getDimensionId()) + "!" + prop.getNumber(), prop);
        }

        for (DynamicObject row : QueryServiceHelper.query("eb_custompropertyvalue", "id,number,name,dseq,property", filters, "dseq,id")) {
            CustomProperty prop = properties.get(row.getLong("property"));
            if (prop == null) {
                continue;
            }
            CustomPropertyValue value = new CustomPropertyValue(row.getLong("id"), row.getString("number"), row.getString("name"),
                    row.getInt("dseq"), prop);
            values.put(value.getId(), value);
            valueByKey.put(dimNumberById.get(prop.getDimensionId()) + "!" + value.getLongNumber(), value);
        }

        if (values.isEmpty()) {
            return;
        }

        Set<String> entities = new LinkedHashSet<>(4);
        for (CustomProperty prop : properties.values()) {
            Dimension dim = modelCache.getDimension(prop.getDimensionId());
            if (dim != null && dim.getMemberModel() != null) {
                entities.add(dim.getMemberModel());
            }
        }

        for (String entity : entities) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "id,memberpropertyvalue.propertyvalue", filters, null)) {
                long valueId = row.getLong("memberpropertyvalue.propertyvalue");
                if (valueId != 0L && values.containsKey(valueId)) {
                    membersByValue.computeIfAbsent(valueId, k -> new LinkedHashSet<>(16)).add(row.getLong("id"));
                }
            }
        }
    }

    public Long getModelId() {
        return modelId;
    }

    public CustomProperty getProperty(Long id) {
        return id == null ? null : properties.get(id);
    }

    public CustomProperty getProperty(String dimNumber, String propNumber) {
        return propertyByKey.get(dimNumber + "!" + propNumber);
    }

    public CustomPropertyValue getPropertyValue(Long id) {
        return id == null ? null : values.get(id);
    }

    /** key：维度编码!属性编码!属性值编码 */
    public CustomPropertyValue getPropertyValue(String key) {
        return key == null ? null : valueByKey.get(key);
    }

    public CustomPropertyValue getPropertyValue(String dimNumber, Long id) {
        CustomPropertyValue value = getPropertyValue(id);
        if (value == null || dimNumber == null) {
            return value;
        }

        return dimNumber.equals(dimNumberById.get(value.getProp().getDimensionId())) ? value : null;
    }

    public CustomPropertyValue getPropertyValue(String dimNumber, String propNumber, String valueNumber) {
        return valueByKey.get(dimNumber + "!" + propNumber + "!" + valueNumber);
    }

    public List<CustomPropertyValue> getPropertyValuesByDim(Long dimId) {
        List<CustomPropertyValue> list = new ArrayList<>(16);
        for (CustomPropertyValue value : values.values()) {
            if (value.getProp().getDimensionId().equals(dimId)) {
                list.add(value);
            }
        }

        return list;
    }

    public List<CustomPropertyValue> getPropertyValuesByProp(String dimNumber, Long propId) {
        List<CustomPropertyValue> list = new ArrayList<>(16);
        for (CustomPropertyValue value : values.values()) {
            if (value.getProp().getId().equals(propId)
                    && (dimNumber == null || dimNumber.equals(dimNumberById.get(value.getProp().getDimensionId())))) {
                list.add(value);
            }
        }

        return list;
    }

    /** 设置了某属性值的成员 id */
    public Set<Long> getMemberIdsByPropValue(Long valueId) {
        Set<Long> ids = valueId == null ? null : membersByValue.get(valueId);
        return ids == null ? Collections.<Long>emptySet() : ids;
    }

    /** 维度下设置了某属性值的成员 */
    public List<Member> getMembersByPropValues(Long dimId, Long valueId) {
        Dimension dim = ModelCacheContext.getOrCreate(modelId).getDimension(dimId);
        return dim == null ? new ArrayList<Member>(0) : dim.getMemberByIds(getMemberIdsByPropValue(valueId));
    }

    public static CustomPropertyValue getCustomPropertyValue(MemberPropCache cache, String key) {
        return cache == null ? null : cache.getPropertyValue(key);
    }

    /** 视图下设置了某属性值的成员 */
    public static List<Member> getMembersByPropValues(IModelCacheHelper modelCache, MemberPropCache cache, Long viewId,
                                                      CustomPropertyValue value) {
        List<Member> list = new ArrayList<>(16);
        if (modelCache == null || cache == null || value == null) {
            return list;
        }

        Dimension dim = modelCache.getDimension(value.getProp().getDimensionId());
        if (dim == null) {
            return list;
        }

        for (Long memberId : cache.getMemberIdsByPropValue(value.getId())) {
            Member member = dim.getMember(viewId, memberId);
            if (member != null) {
                list.add(member);
            }
        }

        return list;
    }
}
