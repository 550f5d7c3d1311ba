package kd.epm.eb.common.central;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.model.Member;

/**
 * 归口管控方案（eb_centralized_entity）的成员范围文本：逗号分隔的“成员编码:范围值”（范围值为
 * {@link RangeEnum} 的 index，省略为仅自身）
 */
public class CentralizedUtils {

    private CentralizedUtils() {
    }

    /** 范围文本展开的成员；体系中没有的成员略过 */
    public static List<Member> mbgRangeString(IModelCacheHelper modelCacheHelper, String dimNumber, String rangeString) {
        List<Member> members = new ArrayList<>(16);
        if (rangeString == null || rangeString.trim().isEmpty()) {
            return members;
        }
        for (String item : rangeString.split(",")) {
            String[] parts = item.trim().split(":");
            int range = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : RangeEnum.ONLY.getIndex();
            for (kd.epm.eb.common.cache.impl.Member m : modelCacheHelper.getMember(dimNumber, parts[0].trim(), range)) {
                members.add(Member.loadFormCache(m));
            }
        }
        return members;
    }
}
