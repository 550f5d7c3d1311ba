package kd.epm.eb.business.bizrule;

import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 判断两组科目（或其他维度）成员是否相关：相同成员相关；非严格模式下上下级成员也相关
 */
public class AccountRelationTester {

    private final boolean strict;

    public AccountRelationTester(boolean strict) {
        this.strict = strict;
    }

    public boolean isRelated(IModelCacheHelper modelCache, String dimNumber, Set<String> members1, Set<String> members2) {
        for (String number1 : members1) {
            if (members2.contains(number1)) {
                return true;
            }
        }
        if (strict) {
            return false;
        }
        for (String number1 : members1) {
            Member member1 = modelCache.getMember(dimNumber, number1);
            if (member1 == null) {
                continue;
            }
            for (String number2 : members2) {
                Member member2 = modelCache.getMember(dimNumber, number2);
                if (member2 != null && (member1.isChildOf(member2) || member2.isChildOf(member1))) {
                    return true;
                }
            }
        }
        return false;
    }
}
