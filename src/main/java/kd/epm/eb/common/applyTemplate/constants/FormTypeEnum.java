package kd.epm.eb.common.applyTemplate.constants;

/**
 * 申报模板列配置所属的单据：申报单、审批单
 */
public enum FormTypeEnum {
    APPLY("1"),
    APPROVE("2");

    private final String code;

    FormTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
