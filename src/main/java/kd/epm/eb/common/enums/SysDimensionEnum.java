package kd.epm.eb.common.enums;

/**
 * 预算体系的系统预置维度：维度编码、简码、成员树实体和成员结构表
 */
public enum SysDimensionEnum {
    Entity(new MultiLangEnumBridge("组织", "SysDimensionEnum_0", "epm-eb-common"), "Entity", "E",
            "epm_entitymembertree", "t_eb_structofent"),
    Account(new MultiLangEnumBridge("科目", "SysDimensionEnum_1", "epm-eb-common"), "Account", "A",
            "epm_accountmembertree", "t_eb_structofaccount"),
    BudgetPeriod(new MultiLangEnumBridge("预算期间", "SysDimensionEnum_2", "epm-eb-common"), "BudgetPeriod", "BP",
            "epm_bperiodmembertree", "t_eb_structofbperiod"),
    Year(new MultiLangEnumBridge("财年", "SysDimensionEnum_3", "epm-eb-common"), "Year", "Y",
            "epm_fymembertree", "t_eb_structoffy"),
    Period(new MultiLangEnumBridge("期间", "SysDimensionEnum_4", "epm-eb-common"), "Period", "P",
            "epm_periodmembertree", "t_eb_structofperiod"),
    Currency(new MultiLangEnumBridge("币别", "SysDimensionEnum_5", "epm-eb-common"), "Currency", "C",
            "epm_currencymembertree", "t_eb_structofcurrency"),
    Version(new MultiLangEnumBridge("版本", "SysDimensionEnum_6", "epm-eb-common"), "Version", "V",
            "epm_versionmembertree", "t_eb_structofversion"),
    DataType(new MultiLangEnumBridge("数据类型", "SysDimensionEnum_7", "epm-eb-common"), "DataType", "D",
            "epm_datatypemembertree", "t_eb_structofdatatype"),
    ChangeType(new MultiLangEnumBridge("变动类型", "SysDimensionEnum_8", "epm-eb-common"), "ChangeType", "CT",
            "epm_changetypemembertree", "t_eb_structofchangetype"),
    AuditTrail(new MultiLangEnumBridge("审计线索", "SysDimensionEnum_9", "epm-eb-common"), "AuditTrail", "AT",
            "epm_audittrialmembertree", "t_eb_structofaudittrial"),
    InternalCompany(new MultiLangEnumBridge("往来组织", "SysDimensionEnum_10", "epm-eb-common"), "InternalCompany", "IC",
            "epm_icmembertree", "t_eb_structoficentity"),
    Metric(new MultiLangEnumBridge("度量", "SysDimensionEnum_11", "epm-eb-common"), "Metric", "M",
            "epm_metricmembertree", "t_eb_structofmetric"),
    Project(new MultiLangEnumBridge("项目", "SysDimensionEnum_12", "epm-eb-common"), "Project", "PJ",
            "epm_userdefinedmembertree", "t_eb_structofdefined");

    /** 自定义维度的成员树实体 */
    private static final String USER_DEFINED_MEMBER_TREE = "epm_userdefinedmembertree";

    private final MultiLangEnumBridge name;
    private final String number;
    private final String shortNumber;
    private final String memberTreemodel;
    private final String memberTreetable;

    SysDimensionEnum(MultiLangEnumBridge name, String number, String shortNumber, String memberTreemodel,
            String memberTreetable) {
        this.name = name;
        this.number = number;
        this.shortNumber = shortNumber;
        this.memberTreemodel = memberTreemodel;
        this.memberTreetable = memberTreetable;
    }

    public String getNumber() {
        return number;
    }

    public String getChineseName() {
        return name.loadKDString();
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public String getMemberTreetable() {
        return memberTreetable;
    }

    public static SysDimensionEnum getEnumByNumber(String number) {
        if (number == null) {
            return null;
        }
        for (SysDimensionEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    /** 维度的成员树实体：系统维度取预置的成员树，其他（自定义维度）取自定义成员树 */
    public static String getMemberTreemodelByNumber(String number) {
        SysDimensionEnum e = getEnumByNumber(number);
        return e == null ? USER_DEFINED_MEMBER_TREE : e.memberTreemodel;
    }

    /** 编码是否为系统预置维度；excludeProject 时项目维度（用自定义成员树）按自定义维度看待 */
    public static boolean include(String number, boolean excludeProject) {
        SysDimensionEnum e = getEnumByNumber(number);
        return e != null && !(excludeProject && e == Project);
    }
}
