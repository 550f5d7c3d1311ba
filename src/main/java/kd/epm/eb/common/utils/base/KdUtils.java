package kd.epm.eb.common.utils.base;

/**
 * 平台数据的取值工具
 */
public class KdUtils {

    /** 平台布尔字段的文本值（"1"、"true"）转为布尔 */
    public static boolean getBoolean(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
