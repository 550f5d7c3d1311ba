package kd.epm.eb.common.adjust.budgetform;

/**
 * 下达的来源：下达方案（eb_schemeassign，组织视图取自方案）或下达任务（eb_taskassign）
 */
public enum SchemaTaskEnum {
    SCHEMA("1", "eb_schemeassign", "scheme.orgview"),
    TASK("2", "eb_taskassign", "orgview");

    private final String code;
    private final String entity;
    private final String orgViewField;

    SchemaTaskEnum(String code, String entity, String orgViewField) {
        this.code = code;
        this.entity = entity;
        this.orgViewField = orgViewField;
    }

    public String getCode() {
        return code;
    }

    public String getEntity() {
        return entity;
    }

    public String getOrgViewField() {
        return orgViewField;
    }

    public static SchemaTaskEnum getByCode(String code) {
        for (SchemaTaskEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
