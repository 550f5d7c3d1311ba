package kd.epm.eb.spread.template.pagedim;

import kd.epm.eb.spread.template.dimension.IDimension;

/**
 * 模板的页面维：维度（成员在打开报表时选）
 */
public class DefaultPageDimensionEntry implements IPageDimensionEntry {

    private static final long serialVersionUID = 1L;

    private IDimension dimension;

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }
}
