package kd.epm.eb.common.utils;

/**
 * 表格区域（A1:C3 形式）的判断
 */
public class SpreadAreaUtil {

    /** 区域 area 是否整个在区域 range 之内 */
    public static boolean isInArea(String area, String range) {
        return ExcelUtils.isInArea(area, range);
    }
}
