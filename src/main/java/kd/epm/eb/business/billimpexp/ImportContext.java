package kd.epm.eb.business.billimpexp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.billimpexp.col.ExcelCol;

/**
 * 一次单据引入的上下文：列组、单据（行对象）id 与 Excel 行号的对应、当前单据是否有错及错误日志
 */
public class ImportContext {

    private final BillColGroup colGroup;
    /** 行对象 id -> Excel 行号 */
    private final Map<Long, Integer> rowIndexIdMap = new HashMap<>(16);
    private final ImportLogger importLogger = new ImportLogger();
    private boolean currentBillHasError;

    public ImportContext(BillColGroup colGroup) {
        this.colGroup = colGroup;
    }

    public BillColGroup getColGroup() {
        return colGroup;
    }

    public Map<Long, Integer> getRowIndexIdMap() {
        return rowIndexIdMap;
    }

    public ImportLogger getImportLogger() {
        return importLogger;
    }

    public void setCurrentBillHasError(boolean currentBillHasError) {
        this.currentBillHasError = currentBillHasError;
    }

    /** 行对象（按 id）某列的错误信息，记在它所在的 Excel 行上 */
    public void addErrorInfo(String colKey, String errorInfo, Long rowObjId) {
        Integer rowIndex = rowObjId == null ? null : rowIndexIdMap.get(rowObjId);
        if (rowIndex == null) {
            return;
        }
        ExcelCol col = colGroup == null || colKey == null ? null : colGroup.findCol(colKey);
        String info = col == null ? errorInfo
                : ResManager.loadResFormat("%1：%2", "ImportContext_0", "epm-eb-formplugin", col.getTitle(), errorInfo);
        currentBillHasError = true;
        importLogger.addLog(rowIndex, info);
    }
}
