package kd.epm.eb.business.rpa.entity;

/**
 * 表格映射的单元格映射（eb_rpa_cellmapping）：refdata 为 JSON，data 为各区域的映射，floatIndexMap 为浮动区域信息
 */
public class RpaIntegrationCell {
    private final Long sheetId;
    private final String refData;

    public RpaIntegrationCell(Long sheetId, String refData) {
        this.sheetId = sheetId;
        this.refData = refData;
    }

    public Long getSheetId() {
        return sheetId;
    }

    public String getRefData() {
        return refData;
    }
}
