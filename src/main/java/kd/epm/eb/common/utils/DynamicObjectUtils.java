package kd.epm.eb.common.utils;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据包的公共处理
 */
public class DynamicObjectUtils {

    private DynamicObjectUtils() {
    }

    /** 保存数据包（不走操作校验） */
    public static void save(Collection<DynamicObject> objects) {
        if (objects != null && !objects.isEmpty()) {
            SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        }
    }
}
