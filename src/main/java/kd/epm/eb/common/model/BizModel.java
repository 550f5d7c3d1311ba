package kd.epm.eb.common.model;

import kd.epm.eb.common.utils.NewEbAppUtil;

/**
 * 体系所属的业务应用。
 */
public class BizModel {

    private BizModel() {
    }

    /** 体系（id）是否属于新预算应用 */
    public static boolean isNewEBByModel(Long modelId) {
        return modelId != null && NewEbAppUtil.isNewEbModel(modelId);
    }
}
