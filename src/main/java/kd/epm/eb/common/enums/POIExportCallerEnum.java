package kd.epm.eb.common.enums;

/**
 * 报表引出到 POI 工作簿的调用方
 */
public enum POIExportCallerEnum {
    /** RPA 方案按组织引出报表数据 */
    RPA
}
