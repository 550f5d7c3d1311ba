package kd.epm.eb.spread.template.viewpointdim;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 模板的隐藏维：维度及其选定成员
 */
public class DefaultViewPointDimensionEntry implements IViewPointDimensionEntry {

    private static final long serialVersionUID = 1L;

    private IDimension dimension;
    private IDimensionMember member;

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    @Override
    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public IDimensionMember getMember() {
        return member;
    }

    @Override
    public void setMember(IDimensionMember member) {
        this.member = member;
    }
}
