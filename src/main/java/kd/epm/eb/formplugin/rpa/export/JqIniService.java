/*
 * Builds the text of an INI-style mapping file and returns it as one string, with the sections
 * [Set], [File], [Sheet] and [Nexus] appended in that order. The public createINIFile loads the
 * organisation's entity reference, and the private overload loads the scheme's template entries,
 * sheet mappings and one cell mapping per sheet mapping. Fixed areas write one pair per cell.
 * Floating areas write one range line from the caller's floatRowRangeMap and record how many rows
 * they add. Fixed areas processed later in the same sheet use that record to shift their rows
 * down.
 */
package kd.epm.eb.formplugin.rpa.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.dao.RpaEntityRefDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationCellDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.business.rpa.entity.RpaIntegrationCell;
import kd.epm.eb.business.rpa.model.CellAreaMapping;
import kd.epm.eb.business.rpa.model.CellMapping;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;

import org.apache.commons.lang.StringUtils;

public class JqIniService {

    private static final Log log = LogFactory.getLog(JqIniService.class);

    /**
     * Holder idiom: InnerClass is initialised on the first getInstance call, so the single
     * instance is created lazily and only once.
     */
    private static class InnerClass {
        private static final JqIniService instance = new JqIniService();
    }

    public static JqIniService getInstance() {
        return JqIniService.InnerClass.instance;
    }

    private JqIniService() {
    }

    // 系统换行符
    private final String sp = System.getProperty("line.separator", "\n");

    /**
     * 创建INI文件
     *
     * @param rpaScheme
     * @param orgId
     * @param fileName
     * @param rootDirName
     * @param floatRowRangeMap
     */
    public String createINIFile(DynamicObject rpaScheme, long orgId, String fileName, String rootDirName,
                                Map<Long, Map<Integer, String>> floatRowRangeMap) {

        // 取组织的编码和名称
        DynamicObject entityRef = RpaEntityRefDao.getInstance().load(orgId, rpaScheme.getLong("rpaintegration.id"));
        // floatRowRangeMap is keyed by template id, then by floating-area index, and holds a range
        // text such as "5~12".
        return createINIFile(rootDirName, fileName, rpaScheme, entityRef, floatRowRangeMap);
    }

    private String createINIFile(String rootDirName, String fileName, DynamicObject rpaScheme, DynamicObject entityRef,
                                     Map<Long, Map<Integer, String>> floatRowRangeMap){
        StringBuilder sb = new StringBuilder();

        // 模板
        DynamicObjectCollection templateList = (DynamicObjectCollection)rpaScheme.get("entrytemplate");
        // Collectors.toMap throws IllegalStateException if two template entries share a template
        // id.
        Map<Long, DynamicObject> templateMap = (Map) templateList.stream().collect(Collectors.toMap((dy) -> {
            return dy.getLong("template.id");
        }, (dy) -> {
            return dy;
        }));

        // rpaSheetMapping
        DynamicObjectCollection sheetMappings = RpaIntegrationSheetDao.getInstance().query(rpaScheme.getLong("rpaintegration.id"), templateMap.keySet());

        // rpaCellMapping
        List<Long> sheetMappingIds = new ArrayList<>(sheetMappings.size());
        sheetMappings.forEach((dyn)->{
            sheetMappingIds.add(dyn.getLong("id"));
        });
        // One load per sheet mapping id, so cellList follows the order of sheetMappings.
        List<RpaIntegrationCell> cellList = sheetMappingIds.stream().map((sheetId) -> {
            return RpaIntegrationCellDao.getInstance().load(rpaScheme.getLong("rpaintegration.id"), sheetId);
        }).collect(Collectors.toList());

        // 导出路径
        buildExportPath(sb, rpaScheme, rootDirName);

        // 文件映射
        buildFilePath(sb, fileName, entityRef, rpaScheme, rootDirName);

        // sheet页映射
        buildSheetMapping(sb, sheetMappings);

        // 单元格映射
        buildCellMapping(sb, sheetMappings, cellList, floatRowRangeMap);

        return sb.toString();
    }


    /**
     * 导出路径
     *
     * @param sb
     * @param rpaScheme
     * @param rootDirName
     */
    private void buildExportPath(StringBuilder sb, DynamicObject rpaScheme, String rootDirName) {
        // Writes "Dir=" followed by exportpath, a backslash and rootDirName, e.g. "C:\exp" with
        // root "R" gives "Dir=C:\exp\R".
        sb.append("[Set]").append(sp);
        sb.append("Dir=");
        String exportPath = rpaScheme.getString("exportpath");
        sb.append(exportPath);
        // A backslash is added only when the path lacks one, so this step never doubles the
        // separator.
        if (!exportPath.endsWith("\\")) {
            sb.append("\\");
        }
        sb.append(rootDirName).append(sp);
    }

    /**
     * 文件映射
     *
     * @param sb
     * @param fileName
     * @param orgDyn
     * @param rpaScheme
     * @param rootDirName 根目录名
     */
    private void buildFilePath(StringBuilder sb, String fileName, DynamicObject orgDyn, DynamicObject rpaScheme, String rootDirName) {
        sb.append(sp).append("[File]").append(sp);
        // The key joins the org number and reporttype with no separator, e.g. "A01" and "M" give
        // "A01M".
        String fileNumber = orgDyn.getString("number") + orgDyn.getString("reporttype");
        String exportPath = rpaScheme.getString("exportpath");
        // The value is the localized org name, an '&', and then the full workbook path.
        sb.append(fileNumber).append("=").append(orgDyn.getLocaleString("name").getLocaleValue()).append("&").append(exportPath);
        if (!exportPath.endsWith("\\")) {
            sb.append("\\");
        }
        // Any filetype other than the XLSX constant, including null, gets the ".xls" extension.
        String excelExtension = RpaConstants.FileType.XLSX.getValue().equals(rpaScheme.getString("filetype")) ? ".xlsx" : ".xls";
        // The workbook sits in a folder named after the file, e.g. root\F\F.xlsx for fileName "F".
        sb.append(rootDirName).append("\\").append(fileName).append("\\").append(fileName).append(excelExtension).append(sp);
    }

    /**
     * sheet页映射
     *
     * @param sb
     * @param sheetMappings
     */
    private void buildSheetMapping(StringBuilder sb, DynamicObjectCollection sheetMappings){
        sb.append(sp).append("[Sheet]").append(sp);
        sheetMappings.forEach((dyn) -> {
            // Writes one line per sheet mapping in query order: sheet number=template name.
            sb.append(dyn.getString("number")).append("=").append(dyn.getString("template.name")).append(sp);
        });
    }

    /**
     * 单元格映射
     *
     * @param sb
     * @param sheetMappings
     * @param cellList
     * @param floatRowRangeMap
     */
    private void buildCellMapping(StringBuilder sb, DynamicObjectCollection sheetMappings, List<RpaIntegrationCell> cellList,
                                  Map<Long, Map<Integer, String>> floatRowRangeMap){
        // Writes one line per sheet mapping. The line is left empty after '=' when no cell mapping
        // or no "data" array exists.
        sb.append(sp).append("[Nexus]").append(sp);
        HashMap<Long, RpaIntegrationCell> cellMappingMap = new HashMap<>(cellList.size());
        cellList.forEach((item) -> {
            // Keyed by sheet id, so a later cell mapping for the same sheet replaces an earlier
            // one.
            RpaIntegrationCell cell = cellMappingMap.put(item.getSheetId(), item);
        });

        for (DynamicObject sheetMapping : sheetMappings) {
            sb.append(sheetMapping.getString("number")).append("=");
            Long sheetMappingId = sheetMapping.getLong("id");
            Long templateId = sheetMapping.getLong("template.id");
            if (cellMappingMap.containsKey(sheetMappingId)) {
                // refData is JSON holding a "data" array of area mappings and a "floatIndexMap"
                // object keyed by area key.
                JSONObject jsonMap = JSONObject.parseObject(cellMappingMap.get(sheetMappingId).getRefData());
                JSONArray dataArr = jsonMap.getJSONArray("data");
                if (dataArr == null) {
                    sb.append(sp);
                    continue;
                }
                JSONObject floatIndexObj = jsonMap.getJSONObject("floatIndexMap");
                // Filled only by floating areas as they are processed in "data" order and read by
                // later fixed areas, so the order of the array decides which shifts apply. The map
                // is recreated for each sheet.
                Map<Integer, Integer> floatIncRowMap = new LinkedHashMap<>(dataArr.size());

                for (Object data : dataArr) {
                    CellAreaMapping cellAreaMapping = (CellAreaMapping) ((JSONObject) data).toJavaObject(CellAreaMapping.class);
                    String mappingAreaKey = cellAreaMapping.getArea();
                    // 如d_0、g_0
                    int dataAreaIndex = Integer.parseInt(mappingAreaKey.split("_")[1]);
                    // Keys starting with "g_" are fixed areas; every other key is handled as a
                    // floating area.
                    if (mappingAreaKey.startsWith("g_")) {
                        // 固定区 G
                        for (Object obj : cellAreaMapping.getMappings()) {
                            CellMapping cellMapping;
                            if (obj instanceof JSONObject) {
                                cellMapping = (CellMapping) ((JSONObject) obj).toJavaObject(CellMapping.class);
                            } else {
                                cellMapping = (CellMapping) obj;
                            }

                            // A value such as "[3,5]" loses its brackets and splits to row "3",
                            // column "5", written as {3}{5}.
                            String[] jqRowCol = cellMapping.getValue().replaceAll("[\\[\\]]", "").split(",");
                            StringBuilder jqIndex = new StringBuilder("{").append(jqRowCol[0]).append("}{").append(jqRowCol[1]).append("}");
                            sb.append(jqIndex).append("=");
                            // ebCell has the form "row#col" and its row is zero-based, so "4#2"
                            // gives Excel row 5 before shifting.
                            String[] excelRowCol = cellMapping.getEbCell().split("#");
                            int excelRow = Integer.parseInt(excelRowCol[0]) + 1;
                            int realRow = this.calcFixAreaRealRow(excelRow, floatIncRowMap, dataAreaIndex);
                            String excelIndex = "{" + realRow + "}{" + ExcelUtils.int2pos(Integer.parseInt(excelRowCol[1])) + "}";
                            sb.append(excelIndex).append(";");
                        }
                        // Fixed areas end here and never record extra rows.
                        continue;
                    }

                    // 浮动区 D
                    String jqRowIndex = "";
                    List<String> jqColList = new ArrayList<>(20);
                    List<String> excelColList = new ArrayList<>(20);

                    for (Object obj : cellAreaMapping.getMappings()) {
                        CellMapping cellMapping;
                        if (obj instanceof JSONObject) {
                            cellMapping = (CellMapping) ((JSONObject) obj).toJavaObject(CellMapping.class);
                        } else {
                            cellMapping = (CellMapping) obj;
                        }

                        String[] jqRowCol = cellMapping.getValue().replaceAll("[\\[\\]]", "").split(",");
                        // Only the row of the last mapping is kept; the columns of every mapping
                        // are collected in order.
                        jqRowIndex = jqRowCol[0];
                        jqColList.add(jqRowCol[1]);
                        String[] excelRowCol = cellMapping.getEbCell().split("#");
                        excelColList.add(ExcelUtils.int2pos(Integer.parseInt(excelRowCol[1])));
                    }

                    // The line is written only when the area has mappings, the area has an index
                    // in floatIndexMap, and the caller supplied a range for this template and
                    // index. Otherwise nothing is written and no extra rows are recorded.
                    if (StringUtils.isNotBlank(jqRowIndex)) {
                        JSONObject jsonObject = floatIndexObj.getJSONObject(mappingAreaKey);
                        Integer floatIndex = jsonObject.getInteger("index");
                        if (floatIndex != null) {
                            Map<Integer, String> floatRowRangeList = floatRowRangeMap.get(templateId);
                            if (floatRowRangeList != null) {
                                String floatRowRange = floatRowRangeList.get(floatIndex);
                                if (floatRowRange != null) {
                                    // Output form: {row}{c1,c2}={start~end}{colA,colB};
                                    sb.append("{");
                                    sb.append(jqRowIndex);
                                    sb.append("}{");
                                    sb.append(String.join(",", jqColList));
                                    sb.append("}={");
                                    sb.append(floatRowRange);
                                    sb.append("}{");
                                    sb.append(String.join(",", excelColList));
                                    sb.append("};");
                                    // Recorded after the line is written, so only fixed areas
                                    // handled later in this sheet are shifted by this area.
                                    this.calcFloatAreaIncRow(floatIncRowMap, dataAreaIndex, jsonObject, floatRowRange);
                                }
                            }
                        }
                    }
                }
            }
            // Ends every sheet line, including lines where no area produced output.
            sb.append(sp);
        }
    }

    /**
     * 根据数据区域下标计算固定区行数
     *
     * @param excelRow
     * @param floatIncRowMap
     * @param dataAreaIndex
     * @return
     */
    private int calcFixAreaRealRow(int excelRow, Map<Integer, Integer> floatIncRowMap, int dataAreaIndex) {
        // For each recorded floating area with a lower index, (extra rows − 1) is added. E.g.
        // excelRow 10 with area 0 recorded as 6, for dataAreaIndex 1, gives 10 + 6 − 1 = 15.
        int realRow = excelRow;

        for (Map.Entry<Integer, Integer> entry : floatIncRowMap.entrySet()) {
            Integer floatDataAreaIndex = entry.getKey();
            if (dataAreaIndex > floatDataAreaIndex) {
                realRow = realRow + entry.getValue() - 1;
            }
        }

        return realRow;
    }

    /**
     * 计算浮动区数据增加的行数
     *
     * @param floatIncRowMap
     * @param dataAreaIndex
     * @param floatInfo
     * @param floatRowRange
     */
    private void calcFloatAreaIncRow(Map<Integer, Integer> floatIncRowMap, int dataAreaIndex, JSONObject floatInfo,String floatRowRange) {
        // "5~12" gives 12 − 5 + 1 = 8 data rows.
        String[] split = floatRowRange.split("~");
        int floatDataRows = Integer.parseInt(split[1]) - Integer.parseInt(split[0]) + 1;
        String floatArea = floatInfo.getString("area");
        // The area text such as "A5:D7" is split on ':' into its two corners, and the template
        // height is endPoint.y − startPoint.y + 1.
        String[] floatAreaArr = floatArea.split(":");
        Point startPoint = ExcelUtils.pos2Point(floatAreaArr[0]);
        Point endPoint = ExcelUtils.pos2Point(floatAreaArr[1]);
        int floatTemplateRows = endPoint.y - startPoint.y + 1;
        // The default 1 means a shift of 0 when data rows are fewer than template rows. E.g. 8
        // data rows in a 3-row template give 6, which shifts later fixed rows by 5.
        int floatIncRows = 1;
        if (floatDataRows >= floatTemplateRows) {
            floatIncRows = floatDataRows - floatTemplateRows + 1;
        }
        // A repeated area index overwrites the earlier value.
        floatIncRowMap.put(dataAreaIndex, floatIncRows);

    }


}
