package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * 表格的工作簿
 */
public class EBook implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Sheet> sheets = new ArrayList<>(1);

    public EBook(String sheetName, int valueAreaRowStart) {
        sheets.add(new Sheet(sheetName, valueAreaRowStart));
    }

    public ISheet getSheet(int index) {
        return sheets.get(index);
    }

    /** 只含实际行列的 JSON：各表名及其单元格 */
    public String toJsonWithRealRowCol() {
        Map<String, Object> book = new LinkedHashMap<>(4);
        for (Sheet sheet : sheets) {
            book.put(sheet.getSheetName(), sheet.toClient());
        }
        return JSON.toJSONString(book);
    }
}
