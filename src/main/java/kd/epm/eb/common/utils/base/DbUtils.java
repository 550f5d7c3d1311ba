package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 数据行的转换
 */
public class DbUtils {

    /** 每行转为 字段名 -> 文本值（null 仍为 null） */
    public static List<Map<String, String>> getMapList(DynamicObjectCollection rows) {
        List<Map<String, String>> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, String> map = new HashMap<>(16);
            for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
                Object value = row.get(prop.getName());
                map.put(prop.getName(), value == null ? null : value.toString());
            }
            list.add(map);
        }
        return list;
    }
}
