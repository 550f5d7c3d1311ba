package kd.epm.eb.control.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

/**
 * 单据注册（预算控制取数的单据）的工具
 */
public class BgRegisterUtils {

    /**
     * 单据上按路径（[分录.[子分录.]]字段）找字段；entityPath 追加字段所在的分录路径（以 . 结尾），字段在单据头时不追加
     */
    public static IDataEntityProperty getField(MainEntityType mainType, String fieldPath, StringBuilder entityPath) {
        if (mainType == null || fieldPath == null) {
            return null;
        }
        int dot = fieldPath.lastIndexOf('.');
        if (dot < 0) {
            return mainType.getAllFields().get(fieldPath);
        }
        String entities = fieldPath.substring(0, dot);
        EntityType entity = mainType.getAllEntities().get(entities.substring(entities.lastIndexOf('.') + 1));
        entityPath.append(entities).append('.');
        return entity == null ? null : entity.getProperty(fieldPath.substring(dot + 1));
    }
}
