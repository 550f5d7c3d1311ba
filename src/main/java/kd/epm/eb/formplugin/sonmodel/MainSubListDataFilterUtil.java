package kd.epm.eb.formplugin.sonmodel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 主子体系列表的过滤：同步信息（syncstatus 同步状态，syncdate 同步时间）不在模板上，由同步服务渲染到列表行后再按用户的条件过滤。
 */
public class MainSubListDataFilterUtil {

    /** 渲染到模板列表行上的同步信息属性 */
    public static final Set<String> templateProperties = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("syncstatus", "syncdate")));

    /** 行的属性值是否满足全部条件（=、!=、in、not in） */
    public static boolean match(DynamicObject row, List<QFilter> filters) {
        for (QFilter filter : filters) {
            String value = String.valueOf(row.get(filter.getProperty()));
            Object expected = filter.getValue();
            boolean in = expected instanceof Collection ? contains((Collection<?>) expected, value)
                    : expected instanceof Object[] ? contains(Arrays.asList((Object[]) expected), value)
                    : value.equals(String.valueOf(expected));
            boolean negate = "!=".equals(filter.getCP()) || "<>".equals(filter.getCP()) || "not in".equalsIgnoreCase(filter.getCP());
            if (in == negate) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(Collection<?> values, String value) {
        for (Object v : values) {
            if (value.equals(String.valueOf(v))) {
                return true;
            }
        }
        return false;
    }
}
