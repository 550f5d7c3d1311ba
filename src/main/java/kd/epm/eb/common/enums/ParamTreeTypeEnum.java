package kd.epm.eb.common.enums;

/**
 * 参数设置树（eb_param_tree）的节点，code 为节点编码
 */
public enum ParamTreeTypeEnum {
    /** 预算编制：数据集成参数 */
    EB_DATA_INTEGRATION("EB_DATA_INTEGRATION"),
    /** 预算建模：业务规则参数 */
    BGMD_RULE("BGMD_RULE");

    private final String code;

    ParamTreeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
