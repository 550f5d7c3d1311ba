package kd.epm.eb.common.utils;

import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 插件的公共判断方法（平台插件基类上用，与本产品插件基类的判断相同）
 */
public interface CommonMethod {

    /** 非空：null、空白文本、0 值的 id、空集合与空映射都算空 */
    default boolean notEmpty(Object obj) {
        return !AbstractFormPlugin.isEmptyObj(obj);
    }
}
