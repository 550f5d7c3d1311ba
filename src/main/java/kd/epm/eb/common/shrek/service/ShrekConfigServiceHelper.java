package kd.epm.eb.common.shrek.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.shrek.domain.ShrekConfig;

/**
 * 多维库（Shrek）的连接配置：体系的多维库与预算建模的默认多维库（只有一个多维库服务时都是它）。
 */
public class ShrekConfigServiceHelper {

    private ShrekConfigServiceHelper() {
    }

    /** 体系所用多维库的配置 */
    public static ShrekConfig getDefaultConfig(DynamicObject model) {
        return new ShrekConfig();
    }

    /** 预算建模（新预算体系）的多维库配置 */
    public static ShrekConfig getBgMDConfig() {
        return new ShrekConfig();
    }
}
