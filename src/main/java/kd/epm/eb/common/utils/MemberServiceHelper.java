package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成员的查询：长编码路径、组织路径上的内部往来组织、往来组织维度的内部/外部往来组织节点。
 */
public class MemberServiceHelper {

    private MemberServiceHelper() {
    }

    /** 长编码（以 ! 分隔）路径上各成员的编码 */
    public static Set<String> longNumberTokenizer(String longNumber) {
        Set<String> numbers = new LinkedHashSet<>();
        if (longNumber != null) {
            for (String number : longNumber.split("!")) {
                if (!number.isEmpty()) {
                    numbers.add(number);
                }
            }
        }
        return numbers;
    }

    /** 往来组织维度（epm_icmembertree）的内部往来组织 ICEntity 与外部往来组织 ICOEntity 节点，按编码 */
    public static Map<String, DynamicObject> getInnAndOutOrg(Long modelId) {
        Map<String, DynamicObject> map = new HashMap<>(2);
        for (DynamicObject row : QueryServiceHelper.query("epm_icmembertree", "id,number,longnumber", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "in", new String[]{"ICEntity", "ICOEntity"})})) {
            map.put(row.getString("number"), row);
        }
        return map;
    }

    /** 每个长编码的路径上（含自身）是否有内部往来组织 */
    public static Map<String, Boolean> checkEntityMembersPathInnerOrg(Long modelId, String entity, Set<String> longNumbers) {
        Set<String> numbers = new LinkedHashSet<>();
        for (String longNumber : longNumbers) {
            numbers.addAll(longNumberTokenizer(longNumber));
        }
        Set<String> inner = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "number", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("number", "in", numbers), new QFilter("isinnerorg", "=", true)})) {
            inner.add(row.getString("number"));
        }
        Map<String, Boolean> result = new HashMap<>(longNumbers.size());
        for (String longNumber : longNumbers) {
            result.put(longNumber, longNumberTokenizer(longNumber).stream().anyMatch(inner::contains));
        }
        return result;
    }
}
