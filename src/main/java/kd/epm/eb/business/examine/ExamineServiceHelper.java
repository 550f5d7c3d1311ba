package kd.epm.eb.business.examine;

import kd.epm.eb.common.utils.cache.Cache;

/**
 * 审核（examine）数据：体系的审核范围等缓存在共享缓存中（键以 eb_examine_ + 体系 id 开头）。
 */
public class ExamineServiceHelper {

    private static final ExamineServiceHelper INSTANCE = new ExamineServiceHelper();

    private ExamineServiceHelper() {
    }

    public static ExamineServiceHelper getInstance() {
        return INSTANCE;
    }

    /** 体系数据引入后：缓存的审核范围作废，下次使用时按引入的数据重建 */
    public void upgradeExamineRangeData(Long modelId) {
        Cache.get().removeByPrefix("eb_examine_" + modelId);
    }
}
