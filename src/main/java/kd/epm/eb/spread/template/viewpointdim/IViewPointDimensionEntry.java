package kd.epm.eb.spread.template.viewpointdim;

import java.io.Serializable;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 模板的隐藏维（视点维）：维度及其选定成员
 */
@JsonDeserialize(as = DefaultViewPointDimensionEntry.class)
public interface IViewPointDimensionEntry extends Serializable {

    IDimension getDimension();

    void setDimension(IDimension dimension);

    IDimensionMember getMember();

    void setMember(IDimensionMember member);
}
