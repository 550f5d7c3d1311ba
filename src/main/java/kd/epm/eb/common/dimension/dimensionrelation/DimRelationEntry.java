package kd.epm.eb.common.dimension.dimensionrelation;

import java.io.Serializable;

/**
 * 维度关系方案的一个维度（epm_dimensionrelation 分录：dimension、dimview、dimproperty）；
 * 成员关系记录（epm_dimmemberrelation）中对应字段 dimension{序号}、dimension{序号}range。
 */
public class DimRelationEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int index;
    private final Long dimId;
    private final String dimNumber;
    private final String dimName;
    private final Long viewId;
    private final Long propertyId;

    public DimRelationEntry(int index, Long dimId, String dimNumber, String dimName, Long viewId, Long propertyId) {
        this.index = index;
        this.dimId = dimId;
        this.dimNumber = dimNumber;
        this.dimName = dimName;
        this.viewId = viewId == null ? 0L : viewId;
        this.propertyId = propertyId == null ? 0L : propertyId;
    }

    /** 序号，从 1 开始 */
    public int getIndex() {
        return index;
    }

    /** 成员关系记录中的成员字段 */
    public String getField() {
        return "dimension" + index;
    }

    public Long getDimId() {
        return dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public Long getViewId() {
        return viewId;
    }

    /** 按属性设置时的属性 id，按成员设置时为 0 */
    public Long getPropertyId() {
        return propertyId;
    }
}
