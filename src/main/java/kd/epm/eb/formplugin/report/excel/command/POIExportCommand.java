package kd.epm.eb.formplugin.report.excel.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.POIExportCallerEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 报表数据引出到 POI 工作簿：每个引出文件一个工作簿，每张报表一个工作表（行、列同 DataExportCommand）
 */
public class POIExportCommand extends DataExportCommand {

    private static final Log log = LogFactory.getLog(POIExportCommand.class);

    public POIExportCommand(ReportExportTaskRequest taskRequest) {
        super(taskRequest);
    }

    public List<Workbook> writeToWorkbookV1(POIExportCallerEnum caller) {
        Map<String, Workbook> workbooks = new LinkedHashMap<>(4);
        for (ReportExportDataRequest request : taskRequest.getDataRequests()) {
            Workbook workbook = workbooks.computeIfAbsent(request.getFileName(), f -> new XSSFWorkbook());
            Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(request.getSheetName()));
            List<List<Object>> rows = buildRows(request);
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows.get(r).size(); c++) {
                    Object value = rows.get(r).get(c);
                    if (value instanceof Number) {
                        row.createCell(c).setCellValue(((Number) value).doubleValue());
                    } else if (value != null) {
                        row.createCell(c).setCellValue(value.toString());
                    }
                }
            }
        }
        log.info(caller + " report export " + taskRequest.getExportLogId() + ": " + workbooks.keySet());
        return new ArrayList<>(workbooks.values());
    }
}
