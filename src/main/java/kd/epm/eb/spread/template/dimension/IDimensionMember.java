package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * 模板中选定的维度成员：成员与其范围（RangeEnum 的 index）
 */
@JsonDeserialize(as = DefaultDimMember.class)
public interface IDimensionMember extends Serializable {

    Long getId();

    String getNumber();

    String getName();

    int getScope();
}
