package kd.epm.eb.formplugin.dimension.action;

import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * 维度成员操作（新增、修改、删除、剪切粘贴、移动……）：操作前校验、执行、操作后处理。
 */
public interface IAction {

    /** 操作标识（触发操作的按钮 key，如 btn_addmember） */
    String getActionKey();

    /** 操作前校验，结果由 isBeforeAction 给出 */
    void beforeAction();

    /** 操作前校验是否通过 */
    boolean isBeforeAction();

    void doAction();

    void afterAction();

    /** 操作是否等待页面回调（确认框、子页面）后再继续 */
    boolean isCallBack();

    IModelCacheHelper getModelCache(Long modelId);
}
