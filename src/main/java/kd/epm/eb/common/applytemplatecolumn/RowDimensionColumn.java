package kd.epm.eb.common.applytemplatecolumn;

import java.util.ArrayList;
import java.util.List;

/**
 * 申请模板的行维度列：维度及其成员范围
 */
public class RowDimensionColumn extends BaseColumn {

    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private List<DimensionMemberRange> dimensionMemberRanges = new ArrayList<>(4);

    public String getDimNumber() {
        return dimNumber;
    }

    public List<DimensionMemberRange> getDimensionMemberRanges() {
        return dimensionMemberRanges;
    }

    public void setDimensionMemberRanges(List<DimensionMemberRange> dimensionMemberRanges) {
        this.dimensionMemberRanges = dimensionMemberRanges;
    }
}
