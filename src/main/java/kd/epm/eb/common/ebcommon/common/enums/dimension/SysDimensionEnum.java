package kd.epm.eb.common.ebcommon.common.enums.dimension;

/**
 * EPM 公共体系的系统预置维度：维度编码、成员树实体和成员结构表
 */
public enum SysDimensionEnum {
    Entity("Entity", "epm_entitymembertree", "t_eb_structofent"),
    Year("Year", "epm_fymembertree", "t_eb_structoffy"),
    Period("Period", "epm_periodmembertree", "t_eb_structofperiod"),
    Scenario("Scenario", "epm_scenemembertree", "t_eb_structofscene"),
    Currency("Currency", "epm_currencymembertree", "t_eb_structofcurrency"),
    DataType("DataType", "epm_datatypemembertree", "t_eb_structofdatatype"),
    Process("Process", "epm_processmembertree", "t_eb_structofprocess"),
    InternalCompany("InternalCompany", "epm_icmembertree", "t_eb_structoficentity");

    private final String number;
    private final String memberTreemodel;
    private final String memberTreetable;

    SysDimensionEnum(String number, String memberTreemodel, String memberTreetable) {
        this.number = number;
        this.memberTreemodel = memberTreemodel;
        this.memberTreetable = memberTreetable;
    }

    public String getNumber() {
        return number;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public String getMemberTreetable() {
        return memberTreetable;
    }
}
