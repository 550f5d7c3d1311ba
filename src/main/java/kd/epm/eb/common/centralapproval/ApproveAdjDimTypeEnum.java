package kd.epm.eb.common.centralapproval;

/**
 * 审批调整维度方案（eb_adjustdimension）的取值类型
 */
public class ApproveAdjDimTypeEnum {

    /** 成员的取法 type：按层级、按指定成员 */
    public enum RangeTypeEnum {
        LEVEL("1"),
        MEMBER("2");

        private final String value;

        RangeTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static RangeTypeEnum getTypeByValue(String value) {
            for (RangeTypeEnum type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return null;
        }
    }
}
