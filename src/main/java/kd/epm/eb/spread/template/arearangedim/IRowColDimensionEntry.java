package kd.epm.eb.spread.template.arearangedim;

import java.io.Serializable;
import java.util.List;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 模板行、列切片上的一个维度及其成员
 */
@JsonDeserialize(as = DefaultRowColDimensionEntry.class)
public interface IRowColDimensionEntry extends Serializable {

    IDimension getDimension();

    List<IDimensionMember> getMembers();
}
