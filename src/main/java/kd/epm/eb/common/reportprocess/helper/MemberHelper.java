package kd.epm.eb.common.reportprocess.helper;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 报表流程用到的成员查询
 */
public class MemberHelper {

    private MemberHelper() {
    }

    /** 组织视图下，组织成员按范围展开的成员 id；成员不在视图中时为空集 */
    public static Set<Long> getEntityIdSetByView(IModelCacheHelper modelCacheHelper, Long viewId, Long entityId,
                                                 int range) {
        Set<Long> ids = new HashSet<>(16);
        String dim = SysDimensionEnum.Entity.getNumber();
        Member member = modelCacheHelper.getMember(dim, viewId, entityId);
        if (member != null) {
            for (Member m : modelCacheHelper.getMember(dim, viewId, member.getNumber(), range)) {
                ids.add(m.getId());
            }
        }
        return ids;
    }
}
