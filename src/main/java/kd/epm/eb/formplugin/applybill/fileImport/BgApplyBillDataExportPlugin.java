package kd.epm.eb.formplugin.applybill.fileImport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.applybill.exportcol.BaseExportCol;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.formula.ExpressionParseHelper;
import kd.epm.eb.common.formula.Iexpression;
import kd.epm.eb.common.formula.SheetExpressionContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * 申报单--导出数据：单据的行（维度成员）与列（指标列取多维库的值）写入 .xlsx；
 * 第一行为所导出的单据编号，第二行为表头，其后为数据行，另有一页维度范围
 */
public class BgApplyBillDataExportPlugin {

    private static final Log log = LogFactory.getLog(BgApplyBillDataExportPlugin.class);

    private final ThreadLocal<XSSFWorkbook> workbook = new ThreadLocal<>();

    /**
     * 导出单据的数据到临时目录下的 .xlsx，返回文件
     * @param colRowDimMembers  col：列 -> 列的维度成员；row：行号 -> 行的维度成员；other：行号 -> (f + 列 -> 值)
     * @param calCols           计算列（f + 列）-> 公式
     */
    public File exportData(String applyBillNumber, Long modelId, Long dataSetId, Long tempId, CentralAppShowInfo showInfo,
                           IModelCacheHelper modelCacheHelper, List<BaseExportCol> rowInfos,
                           Map<String, Map<String, Map<String, String>>> colRowDimMembers,
                           Map<String, String> hiddenDimMemMap, Map<String, String> calCols, BigDecimal unitData,
                           List<String> statisticsDims, String definedDimension) throws IOException {
        XSSFWorkbook book = new XSSFWorkbook();
        workbook.set(book);
        try {
            XSSFSheet sheet = book.createSheet(getFileName(false));
            sheet.createRow(0).createCell(0).setCellValue(String.join(",", getBillNumbers(applyBillNumber, modelId)));
            XSSFRow header = sheet.createRow(1);
            Map<String, List<String>> dimRanges = new HashMap<>(16);
            List<String> dimOrder = new ArrayList<>(16);
            int index = 0;
            for (BaseExportCol col : rowInfos) {
                header.createCell(index++).setCellValue(col.getName());
                if (isDimensionColumn(col.getRowType())) {
                    header.createCell(index++).setCellValue(col.getName()
                            + ResManager.loadKDString("名称", "BgApplyBillDataExportPlugin_0", "epm-eb-formplugin"));
                    dimOrder.add(col.getNumber());
                    Set<String> members = new LinkedHashSet<>(16);
                    colRowDimMembers.get("row").values().forEach(row -> members.add(row.get(col.getNumber())));
                    dimRanges.put(col.getNumber(), new ArrayList<>(members));
                }
            }
            Set<String> colDimNums = new LinkedHashSet<>(16);
            colRowDimMembers.get("col").values().forEach(dims -> colDimNums.addAll(dims.keySet()));
            batchFillData(sheet, showInfo, rowInfos, colRowDimMembers, modelCacheHelper, hiddenDimMemMap, calCols,
                    modelId, dataSetId, unitData, statisticsDims, definedDimension, tempId, 1, new HashMap<>(0), colDimNums);
            createDimRangeSheet(dimRanges, dimOrder, modelCacheHelper, new HashMap<>(0));
            File file = File.createTempFile(getFileName(false), ".xlsx");
            try (OutputStream out = new FileOutputStream(file)) {
                book.write(out);
            }
            log.info("export " + applyBillNumber + " to " + file);
            return file;
        } finally {
            workbook.remove();
            book.close();
        }
    }

    /** 导出的单据：只这一张 */
    protected Set<String> getBillNumbers(String applyBillNumber, Long modelId) {
        Set<String> billNumbers = new LinkedHashSet<>(4);
        billNumbers.add(applyBillNumber);
        return billNumbers;
    }

    /** 维度范围页：每维一列，其下为行中用到的成员编码 */
    protected void createDimRangeSheet(Map<String, List<String>> dimRanges, List<String> dimOrder, IModelCacheHelper modelCacheHelper,
                                       Map<String, List<Map<String, String>>> enumskeyMap) {
        XSSFSheet sheet = workbook.get().createSheet(
                ResManager.loadKDString("维度范围", "BgApplyBillDataExportPlugin_1", "epm-eb-formplugin"));
        for (int col = 0; col < dimOrder.size(); col++) {
            List<String> members = dimRanges.get(dimOrder.get(col));
            for (int i = 0; i <= members.size(); i++) {
                XSSFRow row = sheet.getRow(i) == null ? sheet.createRow(i) : sheet.getRow(i);
                row.createCell(col).setCellValue(i == 0 ? dimOrder.get(col) : members.get(i - 1));
            }
        }
    }

    protected String getFileName(Boolean isTemplate) {
        return ResManager.loadKDString("申报单-导出数据", "BgApplyBillDataExportPlugin_2", "epm-eb-formplugin");
    }

    /** 按行的顺序写入，指标列取多维库的值 */
    protected void batchFillData(XSSFSheet sheet, CentralAppShowInfo showInfo, List<BaseExportCol> rowInfos,
                                 Map<String, Map<String, Map<String, String>>> colRowDimMembers, IModelCacheHelper modelCacheHelper,
                                 Map<String, String> hiddenDimMemMap, Map<String, String> calCols, Long modelId,
                                 Long dataSetId, BigDecimal unitData, List<String> statisticsDims, String definedDimension,
                                 Long tempId, int currentRow, Map<String, Map<String, String>> varInfo, Set<String> colDimNums) {
        Map<String, Map<String, String>> rows = colRowDimMembers.get("row");
        Map<String, Map<String, String>> others = colRowDimMembers.computeIfAbsent("other", k -> new HashMap<>(16));
        replaceByOlapData(rows, rowInfos, colRowDimMembers.get("col"), others, modelCacheHelper, hiddenDimMemMap,
                dataSetId, modelId);
        int firstRow = currentRow + 1;
        for (Map.Entry<String, Map<String, String>> row : rows.entrySet()) {
            fillRowDataToSheet(sheet, row.getValue(), rowInfos, others.getOrDefault(row.getKey(), new HashMap<>(0)),
                    statisticsDims, modelCacheHelper, definedDimension, ++currentRow, 0);
        }
        updateCalColsAndUnit(sheet, rowInfos, colRowDimMembers.get("col"), hiddenDimMemMap, calCols, unitData,
                modelCacheHelper, firstRow);
    }

    /** 同分项统计：计算列按公式取值，金额列（及引用金额列的计算列）按单位换算，数值保留两位小数 */
    protected void updateCalColsAndUnit(XSSFSheet sheet, List<BaseExportCol> rowInfos, Map<String, Map<String, String>> cols,
                                        Map<String, String> hiddenDimMemMap, Map<String, String> calCols,
                                        BigDecimal unitData, IModelCacheHelper modelCacheHelper, int firstRow) {
        Map<String, String> colMetric = getColMetric(cols, hiddenDimMemMap, modelCacheHelper);
        Map<String, Map<String, Integer>> colIndexes = getAllColIndex(rowInfos, colMetric.keySet());
        Map<String, Integer> indexes = new HashMap<>(colIndexes.get("measure"));
        indexes.putAll(colIndexes.get("numberC"));
        Set<String> currencyCols = getCurrencyCols(colMetric);
        Map<String, Iexpression> expressions = parseToExpression(calCols, currencyCols);
        SheetExpressionContext context = new SheetExpressionContext();
        context.setMeasureIndex(indexes);
        for (int rowIndex = firstRow; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
            XSSFRow row = sheet.getRow(rowIndex);
            context.setRow(row);
            updateCalCols(context, expressions, calCols);
            updateRowUnit(row, indexes, currencyCols, unitData);
        }
    }

    /** 各列（f + 列）的指标数据类型：有隐藏的指标时各列都取它的，否则取列上的指标 */
    protected Map<String, String> getColMetric(Map<String, Map<String, String>> cols, Map<String, String> hiddenDimMemMap,
                                               IModelCacheHelper modelCacheHelper) {
        Map<String, String> colMetric = new HashMap<>(16);
        String metricNumber = SysDimensionEnum.Metric.getNumber();
        String metricMember = hiddenDimMemMap.get(metricNumber);
        // 查看是否有隐藏的指标，统一指标类型
        if (StringUtils.isNotEmpty(metricMember)) {
            Member member = modelCacheHelper.getMember(metricNumber, metricMember);
            if (member != null) {
                String datatype = member.getDatatype();
                cols.keySet().forEach(e ->{
                    String s = colMetric.put("f" + e, datatype);
                });
            }
        } else {
            cols.forEach((key, value) ->{
                String metric = value.get(metricNumber);
                if (StringUtils.isNotEmpty(metric)) {
                    Member member = modelCacheHelper.getMember(metricNumber, metric);
                    if (member != null) {
                        String datatype = member.getDatatype();
                        colMetric.put("f" + key, datatype);
                    }
                }
            });
        }
        return colMetric;
    }

    protected Set<String> getCurrencyCols(Map<String, String> colMetric) {
        Set<String> currencyCols = new HashSet<>(16);
        String currencyIndex = MetricDataTypeEnum.CURRENCY.getIndex();
        colMetric.forEach((key, value) -> {
            if (currencyIndex.equals(value)) {
                currencyCols.add(key);
            }
        });
        return currencyCols;
    }

    protected Map<String, Map<String, Integer>> getAllColIndex(List<BaseExportCol> rowInfos, Set<String> colKeys) {
        Map<String, Map<String, Integer>> colIndexes = new HashMap<>(16);
        Map<String, Integer> dimColIndex = new HashMap<>(16);
        Map<String, Integer> measureColIndex = new HashMap<>(16);
        Map<String, Integer> numberCColIndex = new HashMap<>(16);
        Map<String, Integer> textColIndex = new HashMap<>(16);
        int index = -1;
        for (BaseExportCol rowInfo : rowInfos) {
            ColumnEnum columnEnum = rowInfo.getRowType();
            String number = rowInfo.getNumber();
            if (isDimensionColumn(columnEnum)) {
                // 添加编码列
                index++;
                dimColIndex.put(number, index);
                // 添加名称列
                index++;
            } else {
                if (colKeys.contains("f"+number)) {
                    index++;
                    measureColIndex.put("f"+number, index);
                } else if (ColumnEnum.NumberC == columnEnum) {
                    index++;
                    numberCColIndex.put("f"+number, index);
                } else if (ColumnEnum.Text == columnEnum) {
                    index++;
                    textColIndex.put("f"+number, index);
                } else {
                    index++;
                }
            }
        }
        colIndexes.put("dimension", dimColIndex);
        colIndexes.put("measure", measureColIndex);
        colIndexes.put("numberC", numberCColIndex);
        colIndexes.put("text", textColIndex);
        return colIndexes;
    }

    protected void updateRowUnit(XSSFRow row, Map<String, Integer> indexes, Set<String> currencyCols, BigDecimal unitData) {
        // 金额类型的列需要做单位换算
        for (Map.Entry<String, Integer> indexEntry : indexes.entrySet()) {
            boolean needUpdateUnit = true;
            Integer index = indexEntry.getValue();
            String key = indexEntry.getKey();
            if (!currencyCols.contains(key)) {
                needUpdateUnit = false;
            }
            XSSFCell cell = row.getCell(index);
            String cellValue = cell.getStringCellValue();
            BigDecimal bigDecimal = ConvertUtils.toDecimal(cellValue);
            if (bigDecimal != null) {
                if (needUpdateUnit) {
                    bigDecimal = bigDecimal.setScale(10, RoundingMode.HALF_UP);
                    bigDecimal = bigDecimal.divide(unitData, RoundingMode.HALF_UP);
                }
                // 对数据保留两位小数
                bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);
                cell.setCellValue(bigDecimal.toString());
            }
        }
    }

    protected Map<String, Iexpression> parseToExpression(Map<String, String> calCols, Set<String> currencyCols) {
        Map<String, Iexpression> expression = new HashMap<>(16);
        for (Map.Entry<String, String> calCol : calCols.entrySet()) {
            String key = calCol.getKey();
            String formula = calCol.getValue();
            if (StringUtils.isEmpty(formula)) {
                continue;
            }
            try {
                expression.put(key, ExpressionParseHelper.parse(formula));
                addNumberCol(key, formula, currencyCols);
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("parseToExpression",e.getMessage()));
            }
        }

        return expression;
    }

    protected void updateCalCols(SheetExpressionContext context, Map<String, Iexpression> expression, Map<String, String> calCols) {
        // 获取列索引和当前行
        Map<String, Integer> measureIndex = context.getMeasureIndex();
        XSSFRow row = context.getRow();
        // 进行表格计算，并把计算的结果添加到表格中
        for (String colKey : calCols.keySet()) {
            Integer index = measureIndex.get(colKey);
            if (index == null) {
                continue;
            }
            Iexpression iexpression = expression.get(colKey);
            if (iexpression == null) {
                continue;
            }
            iexpression.setContext(context);
            BigDecimal calculate = iexpression.calculate();
            XSSFCell cell = row.getCell(index);
            cell.setCellValue(calculate.toString());
        }
    }

    private void addNumberCol(String key, String formula, Set<String> currencyCols) throws Exception {
        if (currencyCols.contains(key)) {
            return;
        }
        Stack<Character> operators = new Stack<>();
        operators.push('#');
        Stack<Object> operand = new Stack<>();
        List<String> colKeys = ExpressionParseHelper.toNBL(formula, operators, operand);
        if (colKeys.size() == 0) {
            return;
        }
        List<String> col_keys = colKeys.stream().map(e -> "f" + e).collect(Collectors.toList());
        col_keys.retainAll(currencyCols);
        if (col_keys.size() != 0) {
            currencyCols.add(key);
        }
    }

    /** 各行指标列（f + 列）的值取多维库中 隐藏维度 + 行 + 列 的维度组合上的值 */
    protected void replaceByOlapData(Map<String, Map<String, String>> rows, List<BaseExportCol> rowInfos,
                                     Map<String, Map<String, String>> cols, Map<String, Map<String, String>> others,
                                     IModelCacheHelper modelCacheHelper, Map<String, String> hiddenDimMemMap,
                                     Long dataSetId, Long modelId) {
        BgApplyBillUtils utils = BgApplyBillUtils.getInstance();
        Map<String, Set<String>> dimMembers = new HashMap<>(16);
        utils.mergeMap(hiddenDimMemMap, dimMembers);
        cols.values().forEach(col -> utils.mergeMap(col, dimMembers));
        rows.values().forEach(row -> utils.mergeMap(row, dimMembers));
        List<BGCell> cells = OlapCommService.getInstance().queryList(new QueryRequest(modelId, dataSetId, dimMembers));
        for (Map.Entry<String, Map<String, String>> row : rows.entrySet()) {
            Map<String, String> values = others.computeIfAbsent(row.getKey(), k -> new HashMap<>(16));
            for (BaseExportCol col : rowInfos) {
                Map<String, String> colDims = cols.get(col.getNumber());
                if (ColumnEnum.Measure != col.getRowType() || colDims == null) {
                    continue;
                }
                Map<String, String> dims = new HashMap<>(hiddenDimMemMap);
                dims.putAll(row.getValue());
                dims.putAll(colDims);
                cells.stream().filter(cell -> utils.isSameDimMap(cell.getMemberMap(), dims)).findFirst()
                        .ifPresent(cell -> values.put("f" + col.getNumber(), String.valueOf(cell.getValue())));
            }
        }
    }

    /** 写一行：维度列写编码与名称（统计维度的名称按层级缩进），其他列写值；单元格都为文本 */
    protected void fillRowDataToSheet(XSSFSheet sheet, Map<String, String> rows, List<BaseExportCol> rowInfos,
                                      Map<String, String> others, List<String> statisticsDims,
                                      IModelCacheHelper modelCacheHelper, String definedDimension, int rowIndex, int level) {
        XSSFRow row = sheet.createRow(rowIndex);
        int index = 0;
        for (BaseExportCol col : rowInfos) {
            String number = col.getNumber();
            if (isDimensionColumn(col.getRowType())) {
                String memberNumber = rows.get(number);
                Member member = memberNumber == null ? null : modelCacheHelper.getMember(number, memberNumber);
                String name = member == null ? "" : member.getName();
                if (statisticsDims.contains(number) || number.equals(definedDimension)) {
                    name = new String(new char[level * 2]).replace('\0', ' ') + name;
                }
                row.createCell(index++).setCellValue(memberNumber == null ? "" : memberNumber);
                row.createCell(index++).setCellValue(name);
            } else {
                String value = others == null ? null : others.get("f" + number);
                row.createCell(index++).setCellValue(value == null ? "" : value);
            }
        }
    }

    /** 维度组合的成员都是明细成员 */
    protected boolean isAllDetailMember(Map<String, String> dimMembers, IModelCacheHelper modelCacheHelper) {
        for (Map.Entry<String, String> entry : dimMembers.entrySet()) {
            Member member = modelCacheHelper.getMember(entry.getKey(), entry.getValue());
            if (member != null && !member.isLeaf()) {
                return false;
            }
        }
        return true;
    }

    protected boolean isDimensionColumn(ColumnEnum columnEnum) {
        return ColumnEnum.RowDimension == columnEnum;
    }
}
