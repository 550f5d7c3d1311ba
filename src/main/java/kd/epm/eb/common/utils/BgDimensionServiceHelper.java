package kd.epm.eb.common.utils;

import kd.epm.eb.common.cache.impl.Dimension;

/**
 * 预算维度的判断。
 */
public class BgDimensionServiceHelper {

    /** 自定义维度的成员实体 */
    private static final String USER_DEFINED_MEMBER_MODEL = "epm_userdefinedmembertree";

    private BgDimensionServiceHelper() {
    }

    /** 是否为自定义维度（成员在 epm_userdefinedmembertree） */
    public static boolean hasUserDefinedDimension(Dimension dimension) {
        return dimension != null && hasUserDefinedDimension(dimension.getMemberModel());
    }

    public static boolean hasUserDefinedDimension(String memberModel) {
        return USER_DEFINED_MEMBER_MODEL.equals(memberModel);
    }
}
