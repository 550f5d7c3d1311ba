package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * 模板使用的维度
 */
@JsonDeserialize(as = DefaultDimension.class)
public interface IDimension extends Serializable {

    Long getId();

    String getName();

    String getNumber();

    /** 维度顺序号 */
    int getDSeq();

    /** 维度成员的实体编码（成员树模型），如 epm_entitymembertree */
    String getMemberModel();
}
