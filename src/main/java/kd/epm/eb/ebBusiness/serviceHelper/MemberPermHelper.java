package kd.epm.eb.ebBusiness.serviceHelper;

import kd.epm.eb.common.utils.IDUtils;

/**
 * 预算编制的成员权限服务：体系管理员判断
 */
public class MemberPermHelper {

    /** 用户是否体系（id 文本）的管理员 */
    public static boolean ifUserHasRootPermByModel(Long userId, String modelId) {
        return kd.epm.eb.model.permission.MemberPermHelper.ifUserHasRootPermByModel(userId, IDUtils.toLong(modelId));
    }
}
