package kd.epm.eb.business.billimpexp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.excelImport.POIUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * 单据引入的错误日志：按 Excel 行号记录，可写回引入文件
 */
public class ImportLogger implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Excel 行号（从 0 开始） -> 错误信息 */
    private final Map<Integer, List<String>> logInfos = new TreeMap<>();

    public void addLog(int rowIndex, String info) {
        logInfos.computeIfAbsent(rowIndex, k -> new ArrayList<>(2)).add(info);
    }

    public Map<Integer, List<String>> getLogInfos() {
        return logInfos;
    }

    /** 错误信息写到各行已用列之后的一列（红字），该列首行为标题 */
    public void writeLog2Sheet(Sheet sheet) {
        if (logInfos.isEmpty()) {
            return;
        }
        int errorCol = 0;
        for (Row row : sheet) {
            errorCol = Math.max(errorCol, row.getLastCellNum());
        }
        Cell titleCell = POIUtils.getCell(sheet, 0, errorCol);
        titleCell.setCellValue(ResManager.loadKDString("错误信息", "ImportLogger_0", "epm-eb-formplugin"));
        POIUtils.setCellStyleOfRed(titleCell);
        for (Map.Entry<Integer, List<String>> entry : logInfos.entrySet()) {
            Cell cell = POIUtils.getCell(sheet, entry.getKey(), errorCol);
            cell.setCellValue(String.join("；", entry.getValue()));
            POIUtils.setCellStyleOfRed(cell);
        }
        sheet.setColumnWidth(errorCol, 60 * 256);
    }
}
