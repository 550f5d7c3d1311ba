package kd.epm.eb.formplugin.qinganalysis.constant;

import java.util.UUID;

/**
 * 轻分析数据源配置界面的常量
 */
public class QingAnalysisDSPluginConstants {

    /** 数值字段配置的键：字母开头，不含横线 */
    public static String createDtoKey() {
        return "f" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}
