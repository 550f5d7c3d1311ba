package kd.epm.eb.common.pojo.serch;

import kd.bos.dataentity.resource.ResManager;

/**
 * 搜索动作：回车搜索、上一个、下一个；及没有结果、没有上一个/下一个时的提示
 */
public enum SearchType {
    ENT,
    PRE,
    NEXT;

    public String getEmptyTip() {
        return ResManager.loadKDString("未找到匹配项", "SearchType_0", "epm-eb-common");
    }

    public String getErrorTip() {
        return this == PRE ? ResManager.loadKDString("已经是第一个。", "SearchType_1", "epm-eb-common")
                : ResManager.loadKDString("已经是最后一个。", "SearchType_2", "epm-eb-common");
    }
}
