package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 集合工具
 */
public class CollUtils {

    /** 各集合的元素合成一个新列表（null 集合略过） */
    @SafeVarargs
    public static <T> List<T> getMergeList(Collection<? extends T>... collections) {
        List<T> list = new ArrayList<>(16);
        for (Collection<? extends T> collection : collections) {
            if (collection != null) {
                list.addAll(collection);
            }
        }
        return list;
    }
}
