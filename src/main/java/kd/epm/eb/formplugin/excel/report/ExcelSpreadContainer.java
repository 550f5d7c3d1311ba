package kd.epm.eb.formplugin.excel.report;

import java.util.LinkedHashMap;

/**
 * excel报表一次请求的容器：收集返回给excel插件的操作（提示、消息、单元格更新等），键见 ExcelApiCommon.KEY_*。
 */
public class ExcelSpreadContainer {

    private final LinkedHashMap<String, Object> operateMaps = new LinkedHashMap<>(16);

    public LinkedHashMap<String, Object> getOperateMaps() {
        return operateMaps;
    }
}
