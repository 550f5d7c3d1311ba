package kd.epm.eb.common.constant;

/**
 * 任务执行、报表编制页面的常量（实现者共用的标记接口；页面缓存键见各插件）
 */
public interface BgTaskExecuteConstant {
}
