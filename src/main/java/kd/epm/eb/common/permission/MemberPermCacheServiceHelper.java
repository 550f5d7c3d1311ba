package kd.epm.eb.common.permission;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 成员权限缓存：按维度第一次问到时取有读权限的成员，维度不受控时都有权限
 */
public class MemberPermCacheServiceHelper {

    /**
     * @param userId 用户：只支持 null（当前用户）
     * @param cache 已有的权限缓存，null 时新建
     */
    public static IMemberPermCache build(Long userId, Long modelId, Long bizModelId, IMemberPermCache cache) {
        if (cache != null) {
            return cache;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Set<Long>> permIds = new HashMap<>(8);
        return (dimNumber, memberNumber) -> {
            Set<Long> ids = permIds.computeIfAbsent(dimNumber,
                    d -> DimMembPermHelper.getReadPermMembIds(d, modelId, bizModelId, true));
            Member member = modelCache.getMember(dimNumber, memberNumber);
            return ids != null && member != null && !ids.contains(member.getId());
        };
    }
}
