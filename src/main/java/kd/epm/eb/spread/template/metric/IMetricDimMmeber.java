package kd.epm.eb.spread.template.metric;

import java.io.Serializable;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * 模板切片上的度量成员：所属维度编码与成员编码
 */
@JsonDeserialize(as = DefaultMetricDimMember.class)
public interface IMetricDimMmeber extends Serializable {

    String getDimnumber();

    String getNumber();
}
