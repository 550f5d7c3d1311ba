package kd.epm.eb.common.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.TextProp;

/**
 * 实体元数据的校验。
 */
public class MetaUtils {

    private MetaUtils() {
    }

    /** 值的长度不超过实体字段的最大长度（字段没有长度限制时总是通过） */
    public static boolean verifyMetaLength(DynamicObjectType type, String field, String value) {
        if (type == null || value == null) {
            return true;
        }
        IDataEntityProperty property = type.getProperty(field);
        int max = property instanceof TextProp ? ((TextProp) property).getMaxLenth() : 0;
        return max <= 0 || value.length() <= max;
    }
}
