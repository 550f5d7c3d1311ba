package kd.epm.eb.spread.template.afix.multisetting;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.spread.fix.FloatAreaSetting;

/**
 * 固定表的一个数据区域设置
 */
@JsonDeserialize(as = FloatAreaSetting.class)
public interface IMultiAreaSetting extends Serializable {

    /** 区域范围，如 A1:D10 */
    String getAreaRange();

    /** 区域内维度编码到其使用的维度属性 */
    Map<String, List<PropertyObj>> getDimPropertys();

    /** 浮动区域中浮动（逐行放入成员）的维度编码，不浮动的区域为 null */
    String getFloatDimNumber();
}
