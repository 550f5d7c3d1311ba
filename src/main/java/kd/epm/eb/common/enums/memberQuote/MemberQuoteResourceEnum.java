package kd.epm.eb.common.enums.memberQuote;

/**
 * 引用方（引用了成员、变量等对象的资源）的类型，type 为引用记录中保存的资源类型值
 */
public enum MemberQuoteResourceEnum {
    /** 预算报表模板 */
    Template(1),
    /** 维度组合 */
    DimGroup(2),
    /** 分析报告模板 */
    RPTTEMPLATE(3),
    /** 批量规则 */
    RULE_BATCH(4);

    private final int type;

    MemberQuoteResourceEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
