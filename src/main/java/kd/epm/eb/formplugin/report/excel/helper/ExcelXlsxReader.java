package kd.epm.eb.formplugin.report.excel.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 以事件方式读取 xlsx 的单元格
 */
public class ExcelXlsxReader {

    /**
     * 单元格（xlsx 中 c 元素的 t 属性）的数据类型
     */
    public enum CellDataType {
        BOOL, ERROR, FORMULA, INLINESTR, SSTINDEX, NUMBER, DATE
    }

    /**
     * 中文环境下为日期、但 POI 不认作日期格式的内置格式序号（如 yyyy"年"m"月"d"日"）
     */
    public static final Set<Short> specialDateFormatIndex = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList((short) 27, (short) 28, (short) 29, (short) 30, (short) 31, (short) 32, (short) 33,
                    (short) 34, (short) 35, (short) 36, (short) 50, (short) 51, (short) 52, (short) 53, (short) 54,
                    (short) 55, (short) 56, (short) 57, (short) 58)));
}
