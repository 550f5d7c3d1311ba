package kd.epm.eb.spread.template.arearangedim;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 模板行、列切片上的一个维度及其成员（各带范围）
 */
public class DefaultRowColDimensionEntry implements IRowColDimensionEntry {

    private static final long serialVersionUID = 1L;

    private IDimension dimension;
    private List<IDimensionMember> members = new ArrayList<>(4);

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public List<IDimensionMember> getMembers() {
        return members;
    }

    public void setMembers(List<IDimensionMember> members) {
        this.members = members;
    }
}
