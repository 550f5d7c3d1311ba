package kd.epm.eb.common.orm;

/**
 * 业务规则的状态（t_eb_bizruleset.fstatus）
 */
public enum EbBizrulesetStatusEnum {

    DISABLE("0"),
    ENABLE("1");

    private final String dbStatusString;

    EbBizrulesetStatusEnum(String dbStatusString) {
        this.dbStatusString = dbStatusString;
    }

    public String getDbStatusString() {
        return dbStatusString;
    }
}
