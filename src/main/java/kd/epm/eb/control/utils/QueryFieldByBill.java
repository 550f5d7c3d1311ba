package kd.epm.eb.control.utils;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;

/**
 * 按单据类型查询字段：单据头的字段为字段名，分录的字段为“分录.字段”。
 */
public class QueryFieldByBill {

    /**
     * @param billType     单据类型（实体编码）
     * @param isCheckParam 校验参数：单据类型不存在时报错，否则返回空集合
     * @param withEntry    是否包含分录字段
     */
    public static Set<String> queryFieldByDefault(String billType, boolean isCheckParam, boolean withEntry) {
        Set<String> fields = new LinkedHashSet<>();
        MainEntityType type = billType == null ? null : EntityMetadataCache.getDataEntityType(billType);
        if (type == null || type.getProperties().isEmpty()) {
            if (isCheckParam) {
                throw new KDBizException(ResManager.loadResFormat("单据类型%1不存在", "QueryFieldByBill_0", "epm-eb-control", billType));
            }
            return fields;
        }
        for (Map.Entry<String, EntityType> entity : type.getAllEntities().entrySet()) {
            boolean entry = entity.getValue() != type;
            if (entry && !withEntry) {
                continue;
            }
            for (IDataEntityProperty prop : entity.getValue().getProperties()) {
                if (!(prop instanceof EntryProp)) {
                    fields.add(entry ? entity.getKey() + "." + prop.getName() : prop.getName());
                }
            }
        }
        return fields;
    }
}
