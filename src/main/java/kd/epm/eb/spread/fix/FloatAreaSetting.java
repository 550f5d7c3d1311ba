package kd.epm.eb.spread.fix;

import java.beans.ConstructorProperties;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;

/**
 * 固定表的一个数据区域设置：区域范围，浮动的维度（逐行放入成员；不浮动时为 null），各维度新增成员时要填的属性
 */
public class FloatAreaSetting implements IMultiAreaSetting {

    private static final long serialVersionUID = 1L;

    private final String areaRange;
    private final String floatDimNumber;
    private final Map<String, List<PropertyObj>> dimPropertys = new HashMap<>(4);

    @ConstructorProperties({"areaRange", "floatDimNumber"})
    public FloatAreaSetting(String areaRange, String floatDimNumber) {
        this.areaRange = areaRange;
        this.floatDimNumber = floatDimNumber;
    }

    @Override
    public String getAreaRange() {
        return areaRange;
    }

    @Override
    public Map<String, List<PropertyObj>> getDimPropertys() {
        return dimPropertys;
    }

    @Override
    public String getFloatDimNumber() {
        return floatDimNumber;
    }
}
