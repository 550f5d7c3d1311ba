package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 维度关系的影响范围（epm_dimensionrelation.affectrange）：整个体系，或所选的业务模型
 */
public enum DimRelationScope {
    /** 体系 */
    MODEL("1"),
    /** 业务模型 */
    BIZMODEL("2");

    private final String index;

    DimRelationScope(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
