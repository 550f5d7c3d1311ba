package kd.epm.eb.common.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 当前用户在维度成员上的数据权限：按成员权限记录逐个校验维度的成员。
 * 结果为 null 表示不受限（体系管理员、维度不是权限控制维度或用户没有权限记录）。
 */
public class DimMembPermHelper {

    private DimMembPermHelper() {
    }

    public static DimMemberPermChecker getPermChecker(Long modelId, Long bizModelId, List<String> dimNums, Long userId,
                                                      DimMembPermType permType) {
        return getPermChecker(modelId, bizModelId, dimNums, true, userId, permType);
    }

    /** onlyPermControlDims：是否只校验其中的权限控制维度 */
    public static DimMemberPermChecker getPermChecker(Long modelId, Long bizModelId, List<String> dimNums,
                                                      boolean onlyPermControlDims, Long userId, DimMembPermType permType) {
        return new DimMemberPermChecker(modelId, bizModelId, dimNums, onlyPermControlDims, userId, permType);
    }

    /** hasPerm 为 true 时取有权限的成员 id，为 false 时取没有权限的成员 id；不受限时为 null */
    public static Set<Long> getPermMembIds(String dimNumber, Long modelId, Long bizModelId, DimMembPermType permType,
                                           boolean hasPerm) {
        Set<Member> members = getPermMembers(dimNumber, modelId, bizModelId, permType, hasPerm);
        if (members == null) {
            return null;
        }
        Set<Long> ids = new LinkedHashSet<>(members.size());
        for (Member member : members) {
            ids.add(member.getId());
        }
        return ids;
    }

    public static Set<Long> getPermMembIds(String dimNumber, Long modelId, Long bizModelId, DataPermTypeEnum permType,
                                           boolean hasPerm) {
        return getPermMembIds(dimNumber, modelId, bizModelId,
                permType == DataPermTypeEnum.WRITE ? DimMembPermType.WRITE : DimMembPermType.READ, hasPerm);
    }

    public static Set<Long> getReadPermMembIds(String dimNumber, Long modelId, Long bizModelId, boolean hasPerm) {
        return getPermMembIds(dimNumber, modelId, bizModelId, DimMembPermType.READ, hasPerm);
    }

    /** 同 getPermMembIds，取成员编码 */
    public static Set<String> getPermMembNumbers(String dimNumber, Long modelId, Long bizModelId, DimMembPermType permType,
                                                 boolean hasPerm) {
        Set<Member> members = getPermMembers(dimNumber, modelId, bizModelId, permType, hasPerm);
        if (members == null) {
            return null;
        }
        Set<String> numbers = new LinkedHashSet<>(members.size());
        for (Member member : members) {
            numbers.add(member.getNumber());
        }
        return numbers;
    }

    private static Set<Member> getPermMembers(String dimNumber, Long modelId, Long bizModelId, DimMembPermType permType,
                                              boolean hasPerm) {
        DimMemberPermChecker checker = getPermChecker(modelId, bizModelId, Collections.singletonList(dimNumber),
                UserUtils.getUserId(), permType);
        if (checker.hasAllPerm()) {
            return null;
        }
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        Set<Member> result = new LinkedHashSet<>(16);
        if (dimension == null) {
            return result;
        }
        Map<String, MemberItem> items = new HashMap<>(2);
        for (Member member : dimension.getAllMembers()) {
            items.put(dimNumber, new MemberItem(true, member.getId(), member.getNumber()));
            if (checker.check(items) == hasPerm) {
                result.add(member);
            }
        }
        return result;
    }
}
