package kd.epm.eb.common.utils.excel;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.epm.eb.common.utils.excelImport.POIUtils;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 写 Excel 的工具：取行、工作簿下载
 */
public class WriteExcelUtil {

    public static Row getOrCreateRow(int rowIndex, Sheet sheet) {
        Row row = sheet.getRow(rowIndex);
        return row != null ? row : sheet.createRow(rowIndex);
    }

    /** 工作簿存为名为 fileName 的临时文件，让浏览器下载 */
    public static void downFile(IFormView formView, Workbook workbook, String fileName) {
        String url = POIUtils.saveAsUrl(workbook, fileName);
        formView.getService(IClientViewProxy.class).addAction("download", url);
    }
}
