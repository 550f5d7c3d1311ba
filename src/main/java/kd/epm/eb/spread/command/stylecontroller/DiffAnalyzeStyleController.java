package kd.epm.eb.spread.command.stylecontroller;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 差异分析表格的显示：隐藏、显示空行（取值全为空或 0 的行）
 */
public class DiffAnalyzeStyleController {

    public static void hideEmptyRows(IDiffAnalyzeSpreadManager spreadManager, SpreadContainer spreadContainer) {
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        List<Integer> rows = new ArrayList<>(16);
        for (int r = spreadManager.getValueRowStart(); r < spreadManager.getValueRowEnd(); r++) {
            if (isEmptyRow(sheet, r)) {
                rows.add(r);
            }
        }
        spreadContainer.setRowsHidden(rows, true);
    }

    public static void showEmptyRows(IDiffAnalyzeSpreadManager spreadManager, SpreadContainer spreadContainer) {
        List<Integer> rows = new ArrayList<>(16);
        for (int r = spreadManager.getValueRowStart(); r < spreadManager.getValueRowEnd(); r++) {
            rows.add(r);
        }
        spreadContainer.setRowsHidden(rows, false);
    }

    private static boolean isEmptyRow(ISheet sheet, int row) {
        for (int c = sheet.getValueAreaColStart(); c < sheet.getRealMaxCols(); c++) {
            ECell cell = sheet.getECellNotAdd(row, c);
            Object value = cell == null ? null : cell.getValue();
            if (value != null && !(value instanceof BigDecimal && ((BigDecimal) value).signum() == 0)) {
                return false;
            }
        }
        return true;
    }
}
