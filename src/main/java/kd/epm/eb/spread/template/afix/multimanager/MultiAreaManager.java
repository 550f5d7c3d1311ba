package kd.epm.eb.spread.template.afix.multimanager;

import java.io.Serializable;

import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;

/**
 * 固定表中一个数据区域的管理者；区域标识为区域范围的起始单元格（如 A1:D10 的 A1）
 */
public class MultiAreaManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IMultiAreaSetting areaSetting;

    public MultiAreaManager(IMultiAreaSetting areaSetting) {
        this.areaSetting = areaSetting;
    }

    public String getAreaIndex() {
        String range = areaSetting == null ? null : areaSetting.getAreaRange();
        if (range == null || range.isEmpty()) {
            return null;
        }
        return range.split(":")[0];
    }

    public String getFloatDimNumber() {
        return areaSetting == null ? null : areaSetting.getFloatDimNumber();
    }
}
