/*
 * Builds CSV text for JQ templates from a report's cell values. createCsvFile first resets every
 * table's fixed and floating data. buildCellMapping then parses each sheet mapping's JSON cell
 * map, reads values from the report data keyed by "row#column", and stores them on JQTable
 * objects, as one field map for the fixed table or as a list of row maps for a floating table.
 * createCsvFile then walks the sheet mappings again and writes quoted, comma-separated lines into
 * a StringBuilder kept per table code in csvFileMap. When a floating area expands past its
 * template size, the fixed cells below it move down; a per-sheet row-increment map tracks this.
 */
package kd.epm.eb.formplugin.rpa.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.rpa.entity.RpaIntegrationCell;
import kd.epm.eb.business.rpa.model.CellAreaMapping;
import kd.epm.eb.business.rpa.model.CellMapping;
import kd.epm.eb.business.rpa.model.JQReport;
import kd.epm.eb.business.rpa.model.JQTable;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class JqCsvService {
    private static final Log log = LogFactory.getLog(JqCsvService.class);

    /**
     * Holder idiom: the JVM creates the single instance only when InnerClass is first loaded,
     * which happens on the first getInstance call.
     */
    private static class InnerClass {
        private static final JqCsvService instance = new JqCsvService();
    }

    public static JqCsvService getInstance() {
        return InnerClass.instance;
    }

    private JqCsvService() {
    }
    //换行符
    private final String lineSeparator = System.getProperty("line.separator", "\n");

    /**
     * 创建逗点分割文件CSV
     *
     * @param entityRef       模型DynamicObject
     * @param sheetMappings   sheet mapping
     * @param cellMappingList 单元格位置mapping
     * @param jqReportMap     jq模板定义
     * @param csvFileMap      csv文件
     * @param reportDataMap   电子底稿模板参数
     * @param postfix         文件名后缀
     * @param floatRowRangeMap  浮动区域行范围
     */
    public void createCsvFile(DynamicObject entityRef, DynamicObjectCollection sheetMappings, List<RpaIntegrationCell> cellMappingList, Map<String, JQReport> jqReportMap, Map<String, Pair<String, StringBuilder>> csvFileMap, Map<Long, Map<String, Object>> reportDataMap, String postfix, Map<Long, Map<Integer, String>> floatRowRangeMap) {
        // The reset means tables of sheets that buildCellMapping skips print an empty line or no
        // rows, not data left over from an earlier call. The maps are immutable, so
        // buildCellMapping must replace them, not fill them.
        jqReportMap.values().forEach(jqReport -> jqReport.getTables().values().forEach(jqTable -> {
            jqTable.setFixDataMap(Collections.emptyMap());
            jqTable.setFloatDataList(Collections.emptyList());
        }));
        // 构建填充数据
        buildCellMapping(jqReportMap, sheetMappings, cellMappingList, floatRowRangeMap, reportDataMap);
        sheetMappings.forEach(dyn -> {
            String jqNumber = dyn.getString("number"); // jq模板标识
            String enumField = dyn.getString("enumfield");
            Set<String> enumFieldSet;
            // enumfield is a comma-separated list of field names whose values getData cuts at the
            // first "|".
            if (StringUtils.isNotBlank(enumField)) {
                enumFieldSet = Arrays.stream(enumField.split(",")).collect(Collectors.toSet());
            } else {
                enumFieldSet = Collections.emptySet();
            }
            // jqReportMap must be keyed by lowercase template numbers; a sheet with no matching
            // report writes nothing.
            JQReport jqReport = jqReportMap.get(jqNumber.toLowerCase());
            if (jqReport == null) {
                return;
            }
            // A unit-catalog report writes only the table stored under its own number, with the
            // model key repeated in both leading columns.
            if ("unitcat".equals(jqReport.getName())) { // 处理单位目录
                JQTable jqTable = jqReport.getTables().get(jqNumber.toLowerCase());
                String tableCode = jqTable.getCode();
                StringBuilder csvSb = getFile(tableCode, postfix, csvFileMap);
                StringBuilder sb = newLine(entityRef, true);
                jqTable.getFields().forEach(field -> addData(sb, getData(field, jqTable.getFixDataMap(), enumFieldSet)));
                csvSb.append(endLine(sb));
            } else { // 其他模板
                jqReport.getTables().values().forEach(table -> {
                    String tableCode = table.getCode();
                    StringBuilder csvSb = getFile(tableCode, postfix, csvFileMap);
                    // A fixed table always gives exactly one line, even with an empty data map;
                    // each field then becomes "".
                    if (!table.isFloat()) { // -- 固定单元格区域
                        StringBuilder sb = newLine(entityRef, false);
                        table.getFields().forEach(field -> addData(sb, getData(field, table.getFixDataMap(), enumFieldSet)));
                        csvSb.append(endLine(sb));
                    } else { // -- 浮动单元格区域
                        // A floating table gives one line per non-empty row that buildCellMapping
                        // collected; an empty list gives no lines.
                        table.getFloatDataList().forEach(floatData -> {
                            StringBuilder sb = newLine(entityRef, false);
                            table.getFields().forEach(field -> addData(sb, getData(field, floatData, enumFieldSet)));
                            csvSb.append(endLine(sb));
                        });
                    }
                });
            }
        });
    }

    /**
     * 获取字段值
     *
     * @param field    字段名
     * @param dataMap  字段跟jq模板字段映射关系
     * @param enumSet  枚举字典类型字段
     */
    private Object getData(String field, Map<String, Object> dataMap, Set<String> enumSet) {
        // A missing field or a null value both yield null, which addData writes as "".
        Object data = dataMap.get(field);
        if (data == null) {
            return null;
        }
        if (!enumSet.contains(field)) {
            return data;
        }

        String s = data.toString();
        int flagIndex = s.indexOf("|");
        // Only a bar after at least one character triggers the cut: "01 |North" becomes "01",
        // while "|North" (index 0) and "North" are returned whole.
        if (flagIndex <= 0) {
            return s;
        }
        return s.substring(0, flagIndex).trim();
    }

    /**
     * 新增一行数据
     *
     * @param entityRef 模型
     * @param isUnitcat 是否单位目录
     */
    private StringBuilder newLine(DynamicObject entityRef, boolean isUnitcat) {
        // The line key joins the model's number and report type, e.g. "M1" and "A" give "M1A".
        String uuid = entityRef.getString("number") + entityRef.getString("reporttype");
        StringBuilder sb = new StringBuilder();
        addData(sb, uuid);
        addData(sb, isUnitcat ? uuid : "1");
        return sb;
    }

    /**
     * 尾拼接换行符
     */
    private String endLine(StringBuilder sb) {
        // Drops the trailing comma that addData always appends. newLine has already written two
        // columns, so the builder is never empty here. Example: "a","b", becomes "a","b" plus the
        // separator.
        return sb.substring(0, sb.length()-1) + lineSeparator;
    }

    /**
     * 添加数据值
     */
    private void addData(StringBuilder sb, Object data) {
        // Every value is quoted and inner quotes are doubled per CSV convention: He said "hi"
        // becomes "He said ""hi""".
        if (Objects.isNull(data)) {
            sb.append("\"\"");
        } else {
            sb.append("\"");
            sb.append(String.valueOf(data).replace("\"", "\"\""));
            sb.append("\"");
        }
        sb.append(",");
    }

    /**
     * 获取csv文件内容
     */
    private StringBuilder getFile(String code, String postfix, Map<String, Pair<String, StringBuilder>> csvFileMap) {
        // The first request for a code creates the entry named "-" + code + "-" + postfix, e.g.
        // code T1 and postfix x give "-T1-x". Later requests return the same builder, so tables
        // sharing a code across sheets append to one file.
        Pair<String, StringBuilder> pair = csvFileMap.get(code);
        if (pair == null) {
            String fileName = "-" + code + "-" + postfix;
            StringBuilder sb = new StringBuilder();
            csvFileMap.put(code, Pair.of(fileName, sb));
            return sb;
        } else {
            return pair.getRight();
        }
    }

    /**
     * 建立单元格数值映射
     *
     * @param jqReportMap     jq模板定义
     * @param sheetMappings  sheet mapping
     * @param cellMappingList 单元格位置mapping
     * @param floatRowRangeMap  浮动区域行范围
     * @param reportDataMap   电子底稿模板参数
     */
    private void buildCellMapping(Map<String, JQReport> jqReportMap, DynamicObjectCollection sheetMappings, List<RpaIntegrationCell> cellMappingList,
                                  Map<Long, Map<Integer, String>> floatRowRangeMap, Map<Long, Map<String, Object>> reportDataMap) {
        // Indexes the cell mappings by sheet id; if two share an id, the later one wins.
        HashMap<Long, RpaIntegrationCell> cellMappingMap = new HashMap<>(cellMappingList.size());
        cellMappingList.forEach(cellData -> {
            RpaIntegrationCell cell = cellMappingMap.put(cellData.getSheetId(), cellData);
        });

        for (DynamicObject sheetMapping : sheetMappings) {
            Long sheetMappingId = sheetMapping.getLong("id");
            Long templateId = sheetMapping.getLong("template.id");
            // Sheets with no cell mapping, no report data or no JQ report are skipped, so their
            // tables keep the empty data set by createCsvFile.
            if (!cellMappingMap.containsKey(sheetMappingId)) {
                continue;
            }

            Map<String, Object> reportData = reportDataMap.get(templateId);
            if (MapUtils.isEmpty(reportData)) {
                continue;
            }

            // A fresh map is attached to the fixed table before it is filled, so the puts below
            // are seen through the table. It is attached even when the JSON has no data array,
            // which then gives an empty fixed line.
            Map<String, Object> fixDataMap = new HashMap<>(100);
            JQReport jqReport = jqReportMap.get(sheetMapping.getString("number").toLowerCase());
            if (jqReport == null) {
                continue;
            }

            JQTable fixTable = findFixTable(jqReport);
            if (fixTable != null) {
                fixTable.setFixDataMap(fixDataMap);
            }

            JSONObject jsonMap = JSONObject.parseObject(cellMappingMap.get(sheetMappingId).getRefData());
            JSONArray dataArr = jsonMap.getJSONArray("data");
            if (dataArr == null) {
                continue;
            }

            JSONObject floatIndexObj = jsonMap.getJSONObject("floatIndexMap");
            // Maps a floating area's index to its row increment. It is filled only as floating
            // areas are processed in array order, so a fixed area sees only floating areas listed
            // before it.
            Map<Integer, Integer> floatIncRowMap = new LinkedHashMap<>(dataArr.size());
            for (Object data : dataArr) {
                CellAreaMapping cellAreaMapping = ((JSONObject) data).toJavaObject(CellAreaMapping.class);
                String mappingAreaKey = cellAreaMapping.getArea();
                // Area keys look like "g_3"; the part after the first underscore is the area's
                // index, and the "g_" prefix marks a fixed area.
                int dataAreaIndex = Integer.parseInt(mappingAreaKey.split("_")[1]);
                if (mappingAreaKey.startsWith("g_")) {
                    for (Object obj : cellAreaMapping.getMappings()) {
                        CellMapping cellMapping;
                        if (obj instanceof JSONObject) {
                            cellMapping = ((JSONObject) obj).toJavaObject(CellMapping.class);
                        } else {
                            cellMapping = (CellMapping) obj;
                        }
                        // The JQ value "[r,c]" loses its brackets and is split on the comma; the
                        // second part is the field name.
                        String[] jqRowCol = cellMapping.getValue().replaceAll("[\\[\\]]", "").split(",");
                        String[] excelRowCol = cellMapping.getEbCell().split("#");
                        // ebCell rows are zero-based. The row is made one-based to add the float
                        // shift, then made zero-based again for the lookup. Example: "4#2" in area
                        // 3 with increments {1:4} gives 5, then 5+3=8, then key "7#" plus the
                        // column name of 2.
                        int excelRow = Integer.parseInt(excelRowCol[0]) + 1;
                        int realRow = calcFixAreaRealRow(excelRow, floatIncRowMap, dataAreaIndex);
                        String ebCell = (realRow - 1) + "#" + ExcelUtils.int2pos(Integer.parseInt(excelRowCol[1]));
                        Object cellVal = reportData.get(ebCell);
                        // Null cells are not stored, so the field prints as "". Two mappings to
                        // one field keep the later value.
                        if (Objects.nonNull(cellVal)) {
                            fixDataMap.put(jqRowCol[1], cellVal);
                        }
                    }
                } else {
                    // The two lists are filled in step: entry k of jqColList is the field for
                    // spreadsheet column k of ebColList. The JQ row index keeps the last mapping's
                    // value.
                    String jqRowIndex = "";
                    List<String> jqColList = new ArrayList<>(20), ebColList = new ArrayList<>(20);
                    List<Map<String, Object>> dataList = new ArrayList<>(50);
                    JQTable jqTable = null;
                    for (Object obj : cellAreaMapping.getMappings()) {
                        CellMapping cellMapping;
                        if (obj instanceof JSONObject) {
                            cellMapping = ((JSONObject) obj).toJavaObject(CellMapping.class);
                        } else {
                            cellMapping = (CellMapping) obj;
                        }
                        String[] jqRowCol = cellMapping.getValue().replaceAll("[\\[\\]]", "").split(",");
                        jqRowIndex = jqRowCol[0];
                        jqColList.add(jqRowCol[1]);
                        // The target table is the first floating table that holds any of this
                        // area's fields. Its list is attached before filling, so a later area that
                        // maps to the same table replaces these rows.
                        if (jqTable == null) {
                            jqTable = findFloatTable(jqRowCol[1], jqReport);
                            if (jqTable != null) {
                                jqTable.setFloatDataList(dataList);
                            }
                        }
                        String[] excelRowCol = cellMapping.getEbCell().split("#");
                        ebColList.add(ExcelUtils.int2pos(Integer.parseInt(excelRowCol[1])));
                    }
                    // Without a table or row index the area is skipped and records no row
                    // increment.
                    if (jqTable == null || !StringUtils.isNotBlank(jqRowIndex)){
                        continue;
                    }
                    JSONObject jsonObject = floatIndexObj.getJSONObject(mappingAreaKey);
                    Integer floatIndex = jsonObject.getInteger("index");
                    // The template's float range is "start~end", one-based and inclusive. Without
                    // a range the area is skipped, with no rows and no increment.
                    if (floatIndex != null) {
                        Map<Integer, String> floatRowRangeList = floatRowRangeMap.get(templateId);
                        if (floatRowRangeList == null) {
                            continue;
                        }
                        String floatRowRange = floatRowRangeList.get(floatIndex);
                        if (floatRowRange == null) {
                            continue;
                        }
                        String[] split = floatRowRange.split("~");

                        // Example: "10~12" scans zero-based rows 9 to 11.
                        int rowStart = Integer.parseInt(split[0]) - 1;
                        int rowEnd = Integer.parseInt(split[1]) - 1;
                        for (int rowIndex = rowStart; rowIndex <= rowEnd; rowIndex++) {
                            Map<String, Object> rowDataMap = new HashMap<>(50);
                            boolean empty = true;
                            for (int k = 0; k < jqColList.size(); k++) {
                                if (k < ebColList.size()) {
                                    String ebCell = rowIndex + "#" + ebColList.get(k);
                                    Object cellVal = reportData.get(ebCell);
                                    if (Objects.nonNull(cellVal)) {
                                        rowDataMap.put(jqColList.get(k), cellVal);
                                        empty = false;
                                    }
                                }
                            }
                            // Rows where every mapped cell is null are dropped, so the CSV has no
                            // blank floating lines.
                            if (!empty) {
                                dataList.add(rowDataMap);
                            }
                        }
                        // The increment is recorded only after the rows are read, so it affects
                        // fixed areas with a higher index that come later in the array.
                        calcFloatAreaIncRow(floatIncRowMap, dataAreaIndex, jsonObject, floatRowRange);
                    }
                }
            }
        }
    }

    /**
     * 根据jq单元格找到浮动表格
     */
    private JQTable findFloatTable(String jqCell, JQReport jqReport) {
        // The result depends on the iteration order of getTables; the first floating table that
        // holds the field wins.
        Optional<JQTable> optional = jqReport.getTables().values().stream().filter(JQTable::isFloat).filter(table -> table.getFields().contains(jqCell)).findFirst();
        return optional.orElse(null);
    }

    /**
     * 查找固定区域表格
     */
    private JQTable findFixTable(JQReport jqReport) {
        // Only the first non-floating table receives fixed data; any other fixed tables keep their
        // empty map.
        Optional<JQTable> optional = jqReport.getTables().values().stream().filter(table -> !table.isFloat()).findFirst();
        return optional.orElse(null);
    }

    /**
     * Returns null, not false, when no table holds the field, so callers must handle three
     * outcomes.
     */
    public Boolean isFloat(String jqCell, JQReport jqReport) {
        Optional<JQTable> optional = jqReport.getTables().values().stream().filter(table -> table.getFields().contains(jqCell)).findFirst();
        return optional.isPresent() ? optional.get().isFloat() : null;
    }

    /**
     * 计算固定区域浮动区域影响后的真实行数
     */
    private int calcFixAreaRealRow(int excelRow, Map<Integer, Integer> floatIncRowMap, int dataAreaIndex) {
        // 计算行号，需要加上浮动区域扩展行数
        int realRow = excelRow;
        // Each earlier floating area with a lower index adds its increment minus one, the rows it
        // grew by. Example: increments {2:3, 5:1} and area 4 add 2, since area 5 is not lower.
        for (Map.Entry<Integer, Integer> entry : floatIncRowMap.entrySet()) {
            Integer floatDataAreaIndex = entry.getKey();
            if (dataAreaIndex > floatDataAreaIndex) {
                realRow += entry.getValue() - 1;
            }
        }
        return realRow;
    }

    /**
     * 计算浮动区域浮动扩展行数
     */
    private void calcFloatAreaIncRow(Map<Integer, Integer> floatIncRowMap, int dataAreaIndex, JSONObject floatInfo, String floatRowRange) {
        String[] split = floatRowRange.split("~");
        // Data rows count both ends of the range, e.g. "9~13" gives 5.
        int floatDataRows = Integer.parseInt(split[1]) - Integer.parseInt(split[0]) + 1;
        // 浮动区域的范围
        String floatArea = floatInfo.getString("area");
        String[] floatAreaArr = floatArea.split(":");
        Point startPoint = ExcelUtils.pos2Point(floatAreaArr[0]);
        Point endPoint = ExcelUtils.pos2Point(floatAreaArr[1]);

        // The template height is the difference of the y values of the area's two corners plus
        // one.
        int floatTemplateRows = (endPoint.y - startPoint.y + 1);
        int floatIncRows = 1;
        // A range no larger than the template keeps the increment at 1, meaning no shift.
        // Otherwise, e.g. 5 data rows against 2 template rows give 4, so calcFixAreaRealRow shifts
        // later rows by 3.
        if (floatDataRows >= floatTemplateRows) {
            // 数据行数小于模板行数的行，行数不改变
            floatIncRows = floatDataRows - floatTemplateRows + 1;
        }
        floatIncRowMap.put(dataAreaIndex, floatIncRows);
    }
}
