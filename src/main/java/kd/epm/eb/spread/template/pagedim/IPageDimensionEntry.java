package kd.epm.eb.spread.template.pagedim;

import java.io.Serializable;

import kd.epm.eb.spread.template.dimension.IDimension;

/**
 * 模板的页面维
 */
public interface IPageDimensionEntry extends Serializable {

    IDimension getDimension();
}
