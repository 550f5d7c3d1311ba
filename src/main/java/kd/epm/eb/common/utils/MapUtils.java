package kd.epm.eb.common.utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 维度成员范围（维度编码 -> 成员编码）的合并
 */
public class MapUtils {

    /** 把 from 的各维度成员并入 to */
    public static void mergeMap(Map<String, Set<String>> from, Map<String, Set<String>> to) {
        for (Map.Entry<String, Set<String>> entry : from.entrySet()) {
            to.computeIfAbsent(entry.getKey(), k -> new HashSet<>(16)).addAll(entry.getValue());
        }
    }
}
