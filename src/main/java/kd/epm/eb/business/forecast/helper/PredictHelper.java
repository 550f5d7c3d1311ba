package kd.epm.eb.business.forecast.helper;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

/**
 * 预测取数的辅助方法。
 */
public class PredictHelper {

    private PredictHelper() {
    }

    /** 金额单位的倍数：千 1000、万 10000、百万 1000000、亿 100000000，数字按其值，其余为 1 */
    public static BigDecimal getDataUnit(String unit) {
        if (StringUtils.isBlank(unit)) {
            return BigDecimal.ONE;
        }
        switch (unit.trim()) {
            case "千":
                return BigDecimal.valueOf(1000L);
            case "万":
                return BigDecimal.valueOf(10000L);
            case "百万":
                return BigDecimal.valueOf(1000000L);
            case "亿":
                return BigDecimal.valueOf(100000000L);
            default:
                return StringUtils.isNumeric(unit.trim()) ? new BigDecimal(unit.trim()) : BigDecimal.ONE;
        }
    }
}
