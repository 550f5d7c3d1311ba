package kd.epm.eb.spread.template.pagedim;

import java.io.Serializable;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import kd.epm.eb.spread.template.dimension.IDimension;

/**
 * 模板的页面维
 */
@JsonDeserialize(as = DefaultPageDimensionEntry.class)
public interface IPageDimensionEntry extends Serializable {

    IDimension getDimension();
}
