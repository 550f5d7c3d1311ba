package kd.epm.eb.formplugin.examine;

import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 勾稽检查的 Excel 引出：首行为标题，其后每个对象一行，各列为对象上对应属性的值
 */
public class ExcelUtil {

    public static XSSFWorkbook exportExcel(List<String> keys, List<String> titles, List<?> beans) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet();
        XSSFRow head = sheet.createRow(0);
        for (int c = 0; c < titles.size(); c++) {
            head.createCell(c).setCellValue(titles.get(c));
        }
        for (int r = 0; r < beans.size(); r++) {
            JSONObject values = (JSONObject) JSON.toJSON(beans.get(r));
            XSSFRow row = sheet.createRow(r + 1);
            for (int c = 0; c < keys.size(); c++) {
                Object v = values.get(keys.get(c));
                if (v instanceof Number) {
                    row.createCell(c).setCellValue(((Number) v).doubleValue());
                } else if (v != null) {
                    row.createCell(c).setCellValue(v instanceof Date ? DateFormatUtils.format((Date) v, "yyyy-MM-dd HH:mm:ss") : v.toString());
                }
            }
        }
        return workbook;
    }
}
