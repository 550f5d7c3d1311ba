package kd.epm.eb.common.enums;

/**
 * 报表方案（eb_rptscheme.status）的状态
 */
public enum RptSchemeStatusEnum {
    DISABLE("0");

    private final String number;

    RptSchemeStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
