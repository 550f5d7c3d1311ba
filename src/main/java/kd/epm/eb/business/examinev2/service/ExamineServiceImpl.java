package kd.epm.eb.business.examinev2.service;

import kd.epm.eb.common.utils.cache.Cache;

/**
 * 审核校验：体系的审核分组按体系缓存（eb_examine_group_体系id），审核参数变更后清除。
 */
public class ExamineServiceImpl {

    private static final ExamineServiceImpl INSTANCE = new ExamineServiceImpl();

    public static ExamineServiceImpl getInstance() {
        return INSTANCE;
    }

    public void clearExamineGroupCache(Long modelId) {
        Cache.get().removeByPrefix("eb_examine_group_" + modelId);
    }
}
