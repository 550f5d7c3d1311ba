/*
 * Exports an itemized statistics view of budget apply-bill data to an Excel sheet, laid out as a
 * tree along the first statistics dimension with summed parent rows and collapsible row groups.
 * batchFillData runs the whole flow. It drops columns and rows the user may not view and sets
 * aside rows that hold any non-detail member. It then loads OLAP values, builds the tree upward
 * from the shallowest level present, corrects parent totals and writes the rows depth-first. Last,
 * it computes formula columns, applies the unit and clears cells with no adjustment record. The
 * row, value and non-detail maps are changed in place along the way, so the order of steps
 * matters.
 */
package kd.epm.eb.formplugin.applybill.fileImport;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.centralapproval.ApproveRecordUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateColCfgEntity;
import kd.epm.eb.common.applybill.exportcol.BaseExportCol;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.centralapproval.AdjustRecordColInfo;
import kd.epm.eb.common.centralapproval.AppAdjustRecord;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.formula.ExpressionParseHelper;
import kd.epm.eb.common.formula.Iexpression;
import kd.epm.eb.common.formula.SheetExpressionContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * 分项统计--导出数据
 */
public class BgStatisticsDataExportPlugin extends BgApplyBillDataExportPlugin {
    /**
     * Shared instance handed out by getInstance; the class declares no instance fields of its own,
     * and every method works only on its parameters.
     */
    private static final BgStatisticsDataExportPlugin instance = new BgStatisticsDataExportPlugin();

    public static BgStatisticsDataExportPlugin getInstance() {
        return instance;
    }
    /**
     * Used only to note an export whose row set became empty after the visibility filter.
     */
    private static final Log log = LogFactory.getLog(BgStatisticsDataExportPlugin.class);

    /**
     * Gathers every bill whose data belongs in the export. It starts from the central-approval
     * chain of the given bill, adds the bill itself and all apply bills related to that set, then
     * adds the bills that refer to it. Because the result is a Set, a number reached by more than
     * one route appears once.
     */
    @Override
    protected Set<String> getBillNumbers(String applyBillNumber, Long modelId) {
        CentralAppBillService instance = CentralAppBillService.getInstance();
        CentralAppChain centralAppChain = instance.getCentralAppChainByBills(applyBillNumber, modelId);
        Set<String> billNumbers = instance.getCentralAppChainsBillSet(centralAppChain);
        // The chain set may not contain the starting bill, so it is added explicitly before the
        // related apply bills are looked up from the combined set.
        billNumbers.add(applyBillNumber);

        Set<String> billNos = instance.getAllApplyBillNumbers(billNumbers);
        billNumbers.addAll(billNos);

        // Referring bills are looked up from the single starting bill, not from the expanded set
        // built above.
        Set<String> referBillNums = CentralAppBillService.getInstance().getRefedBillNums(applyBillNumber, modelId);
        billNumbers.addAll(referBillNums);

        return billNumbers;
    }

    @Override
    protected void createDimRangeSheet(Map<String, List<String>> dimRanges, List<String> dimOrder, IModelCacheHelper modelCacheHelper,
                                       Map<String, List<Map<String, String>>> enumskeyMap) {
        // 分项统计不生成维度范围sheet
    }

    /**
     * Returns the same localized name whether or not a template is requested; the isTemplate flag
     * is ignored here.
     */
    @Override
    protected String getFileName(Boolean isTemplate) {
        return ResManager.loadKDString("分项统计-导出数据","BgStatisticsDataExportPlugin_0", "epm-eb-formplugin", new Object[0]);
    }

    /**
     * Only the first entry of statisticsDims shapes the row tree; further statistics dimensions
     * are used when placing non-detail rows beside each tree row. The colRowDimMembers map is read
     * under the keys "col", "row" and "other". Both "col" and "row" are changed in place by the
     * filters below, so the caller sees the filtered maps afterwards.
     */
    @Override
    protected void batchFillData(XSSFSheet sheet, CentralAppShowInfo showInfo, List<BaseExportCol> rowInfos,
                                 Map<String, Map<String, Map<String, String>>> colRowDimMembers, IModelCacheHelper modelCacheHelper,
                                 Map<String, String> hiddenDimMemMap, Map<String, String> calCols, Long modelId,
                                 Long dataSetId, BigDecimal unitData, List<String> statisticsDims, String definedDimension,
                                 Long tempId, int currentRow, Map<String, Map<String, String>> varInfo, Set<String> colDimNums) {
        // 没有统计维度时按普通方式导出
        if (statisticsDims.size() == 0) {
            // With no statistics dimension there is no tree to build, so the flat export of the
            // parent class is used unchanged.
            super.batchFillData(sheet, showInfo, rowInfos, colRowDimMembers, modelCacheHelper,
                    hiddenDimMemMap, calCols, modelId, dataSetId, unitData, statisticsDims,
                    definedDimension, tempId, currentRow, varInfo, colDimNums);
        } else {
            // 获取所有行的列维度信息和行维度信息
            Map<String, Map<String, String>> cols = colRowDimMembers.get("col");
            // Keys of rows identify a data row; the same keys index the others map, which holds
            // that row's column values under 'f'-prefixed column keys.
            Map<String, Map<String, String>> rows = colRowDimMembers.get("row");
            // Returning here writes nothing to the sheet and leaves the caller's row position as
            // it was.
            if (rows.size() == 0) {
                // 行为空，直接返回
                return;
            }
            // 根据可查看实体和科目过滤掉没有权限的列
            List<String> removeKeys = filterCols(cols, colDimNums, showInfo, modelCacheHelper, dataSetId);
            // 移除被过滤列的导出列信息
            removeColInfo(rowInfos, removeKeys);
            // 获取列的指标类型
            Map<String, String> colMetric = getColMetric(cols, hiddenDimMemMap, modelCacheHelper);

            // 获取其他列数据
            Map<String, Map<String, String>> others = colRowDimMembers.get("other") == null ?
                    new HashMap<>(16):colRowDimMembers.get("other");
            // 获取所有行需要导出的追加调整的数据列,key为行维度的组合，value为需要导出的数据列
            Map<MembersKey, Set<String>> allRelateAdjustRecords =
                    getAllRelateAdjustRecords(rows, tempId, dataSetId, modelCacheHelper, varInfo);
            // 取出非detail级别的行
            Map<String, Map<String, String>> notDetail_rows = getNotDetailRows(rows, modelCacheHelper);
            // Runs after the adjustment records and non-detail rows were taken from the full row
            // set. Rows the user may not view still count for those records, and non-detail rows
            // are never checked against the visible entity and account sets.
            filterRows(rows, showInfo, modelCacheHelper);
            // 从OLAP数据库中获取行的数据
            replaceByOlapData(rows, rowInfos, cols, others,
                    modelCacheHelper, hiddenDimMemMap, dataSetId, modelId);
            // Only this first dimension is walked upward to build parent rows; any later
            // statistics dimensions are handled in fillNotDetailDataToSheet.
            String statisticsDim = statisticsDims.get(0);
            // Columns whose own members include the statistics dimension already point at a fixed
            // statistics member. Their values are not summed into parent rows, so a parent keeps
            // the value copied from its first child.
            Set<String> ignoreAggKey = new HashSet<>(16);
            // Columns fixed on the defined dimension (and not on the statistics dimension) are
            // skipped when values are added into defined-dimension summary rows.
            Set<String> notAggKey4DefDim = new HashSet<>(16);
            cols.forEach((colKey, memberMap) -> {
                if (memberMap.containsKey(statisticsDim)) {
                    // The 'f' prefix turns a column key into the key used by the others maps and
                    // colMetric, so these sets can be checked against row values directly.
                    ignoreAggKey.add("f" + colKey);
                } else if (definedDimension != null && memberMap.containsKey(definedDimension)) {
                    notAggKey4DefDim.add("f" + colKey);
                }
            });

            // 复制一份非detail级别的行维度信息
            Map<String, Map<String, String>> notDetailRowsCopy = new HashMap<>(16);
            // getRootRows removes each non-detail row from notDetail_rows once it is merged into
            // the tree. This copy keeps the full set that replaceNoDetailData needs afterwards.
            notDetailRowsCopy.putAll(notDetail_rows);
            // 过滤当前层级的数据
            List<StatisticRow> currentDetailRows = getCurrentLevelMembers(
                    rows, others, colMetric, modelCacheHelper, statisticsDim, ignoreAggKey);
            // 根据当前层级的数据，获取上层父级数据
            List<StatisticRow> rootRows = getRootRows(
                    currentDetailRows, notDetail_rows, others, colMetric, modelCacheHelper,
                    statisticsDim, ignoreAggKey);
            // 获取并更新非detail级别的行父级数据
            Map<Map<String, String>, Map<String, BigDecimal>> noDetailOlapData = getNoDetailOlapData(rootRows,
                    modelId, dataSetId, hiddenDimMemMap, cols, tempId);
            // Must follow getNoDetailOlapData, which reads the finished tree. It replaces the
            // totals of every parent node with sums of its non-detail descendants plus the
            // aggregated OLAP values.
            replaceNoDetailData(rootRows, notDetailRowsCopy, others, noDetailOlapData);

            // 获取所有数据列的索引信息
            Map<String, Map<String, Integer>> colIndexes = getAllColIndex(rowInfos, colMetric.keySet());
            // 根据row信息组装map表格数据，并填写到sheet当中
            fillData(sheet, rootRows, rowInfos, notDetail_rows, others, statisticsDims,
                    modelCacheHelper, colIndexes, colMetric, definedDimension, currentRow, notAggKey4DefDim);
            // 获取金额类型的列
            Set<String> currencyCols = getCurrencyCols(colMetric);
            // 获取审计线索为非明细成员的列和只读/隐藏的列
            List<String> notDetailColKeys = getNotDetailCols(cols, modelCacheHelper);
            // Columns hidden or read-only across every form type stay visible in the export, so
            // they are taken out of the set whose cells may be cleared for detail rows.
            List<String> unableEditCols = getUnEnableEditCols(tempId);
            // 排除在所有单据类型中都只读或隐藏的列
            notDetailColKeys.removeAll(unableEditCols);
            // 获取所有的维度信息
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);
            // 更新sheet中的数据
            if (rows.size() == 0) {
                // The sheet was already written by fillData; only the per-row post-processing is
                // skipped when the visibility filter left no detail rows.
                log.info("export-rowIsEmpty:" + tempId);
                return;
            }
            // The row dimensions are taken from the first remaining row, so every row is expected
            // to carry the same dimension numbers.
            Set<String> dimNumbers = rows.entrySet().iterator().next().getValue().keySet();
            // Filtering the dataset's dimension list keeps its order, the same way getRecordCols
            // builds its list, so membership keys built while clearing cells line up with the
            // adjustment-record keys.
            List<Dimension> rowDimensionList = dimensionList.stream()
                    .filter(e -> dimNumbers.contains(e.getNumber()))
                    .collect(Collectors.toList());
            // currentRow is the last row written before this batch; updateSheetData starts one row
            // below it and runs to the sheet's last row.
            updateSheetData(sheet, colIndexes, calCols, currencyCols,
                    unitData, allRelateAdjustRecords, notDetailColKeys,
                    modelCacheHelper, statisticsDim, definedDimension, rowDimensionList, currentRow);
        }
    }

    /**
     * Reads the template's column settings and returns, in 'f'-prefixed form, the columns marked
     * hidden or read-only in exactly four distinct form types. A column hidden in some form types
     * but editable in others is not returned.
     */
    private List<String> getUnEnableEditCols(Long tempId) {
        Map<String, Set<String>> colEditConfig = new HashMap<>(16);
        List<ApplyTemplateColCfgEntity> colCfgList =
                ApplyTemplateColCfgService.getInstance().getColCfgListByTemplateId(tempId);
        for (ApplyTemplateColCfgEntity colCfgEntity : colCfgList) {
            String formType = colCfgEntity.getFormtype();
            String editType = colCfgEntity.getEdittype();
            String colKey = colCfgEntity.getColkey();
            // Settings that are neither hidden nor read-only are ignored, so they never count
            // toward a column's form-type total.
            if (!(ColCfgPropEnum.HIDE.getValue().equals(editType)
            || ColCfgPropEnum.READONLY.getValue().equals(editType))) {
                continue;
            }
            // A set is used so that repeated settings for the same form type count once.
            Set<String> billTypes = colEditConfig.computeIfAbsent(colKey, k -> new HashSet<>(16));
            billTypes.add(formType);
        }
        // Only the size of each column's form-type set is compared; which form types they are is
        // not checked.
        return colEditConfig.entrySet().stream().filter(e -> e.getValue().size() == 4)
                .map(e -> "f" + e.getKey()).collect(Collectors.toList());
    }

    /**
     * Returns the 'f'-prefixed keys of columns whose audit-trail member exists and has children. A
     * column with no audit-trail member, or one not found in the model cache, is left out.
     */
    private List<String> getNotDetailCols(Map<String, Map<String, String>> cols, IModelCacheHelper modelCacheHelper) {
        List<String> colKeys = new ArrayList<>(16);
        cols.forEach((key, value) -> {
            String number = SysDimensionEnum.AuditTrail.getNumber();
            String auditTrail = value.get(number);
            if (StringUtils.isNotEmpty(auditTrail)) {
                Member member = modelCacheHelper.getMember(number, auditTrail);
                if (member != null && !member.isLeaf()) {
                    colKeys.add("f"+key);
                }
            }
        });
        return colKeys;
    }

    /**
     * Collects, for each row dimension, the ids of every member used by any row. It fetches the
     * adjustment records within those member sets for the template, dataset and variables, and
     * turns them into a map from a row's member combination to the data columns the records touch.
     */
    private Map<MembersKey, Set<String>> getAllRelateAdjustRecords(Map<String, Map<String, String>> rows, Long tempId,
                                                                   Long dataSetId, IModelCacheHelper modelCacheHelper,
                                                                   Map<String, Map<String, String>> varInfo) {
        Map<String, Set<Long>> memberMap = new HashMap<>(16);
        Long modelId = modelCacheHelper.getModelobj().getId();
        rows.values().forEach(e -> {
            e.forEach((key, value) -> {
                // The dimension entry is created even when the member is not found, so a dimension
                // whose members are all unknown is still passed with an empty id set.
                Set<Long> members = memberMap.computeIfAbsent(key, k -> new HashSet<>(16));
                Member member = modelCacheHelper.getMember(key, value);
                if (member != null) {
                    members.add(member.getId());
                }
            });
        });

        List<AppAdjustRecord> appAdjustRecords = ApproveRecordUtil.getInstance().getAppAdjustRecords(memberMap ,
                tempId, dataSetId, modelId, varInfo);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);
        // The dimension numbers collected from the rows decide which record dimensions form the
        // combination key.
        return getRecordCols(appAdjustRecords, memberMap.keySet(), dimensionList);
    }

    /**
     * Turns each adjustment record into a membership key over the row dimensions and unions the
     * 'f'-prefixed keys of the columns it adjusts. Two records on the same combination therefore
     * add to one set. A null or empty record list gives an empty map, so no adjustment column is
     * kept when cells are cleared later.
     */
    private Map<MembersKey, Set<String>> getRecordCols(List<AppAdjustRecord> appAdjustRecords, Set<String> dims,
                                                       List<Dimension> dimensionList) {
        Map<MembersKey, Set<String>> recordInfos = new HashMap<>(16);
        if (appAdjustRecords == null || appAdjustRecords.size() == 0) {
            // 没有追加调整记录，直接返回空
            return recordInfos;
        }
        // Keeps only the dataset dimensions that appear in the rows, in dataset order; the list
        // fixes the order used to build each key.
        Map<String, Dimension> rowDimensions = new HashMap<>(16);
        List<Dimension> rowDimensionList = new ArrayList<>(16);
        dimensionList.forEach(e ->{
            String number = e.getNumber();
            if (dims.contains(number)) {
                rowDimensions.put(number, e);
                rowDimensionList.add(e);
            }
        });
        // 遍历所有调整记录
        for (AppAdjustRecord appAdjustRecord : appAdjustRecords) {
            Map<String, String> tmp = new HashMap<>(16);
            Map<String, Long> dimMemberMap = appAdjustRecord.getDimMemberMap();
            // A record's member ids are mapped back to member numbers so the key is comparable
            // with rows read from the sheet, which hold numbers.
            dims.forEach(e -> {
                Dimension dimension = rowDimensions.get(e);
                Long memberId = dimMemberMap.get(e);
                Member member = dimension.getMember(memberId);
                // A member missing from the dimension is left out of the combination. Such a
                // record then gets a key with fewer dimensions and will not match a full row.
                if (member != null) {
                    tmp.put(e, member.getNumber());
                }
            });
            // 记录维度组合对应的调整列
            MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(tmp, rowDimensionList);
            Set<String> colKeys = recordInfos.computeIfAbsent(membersKey, k -> new HashSet<>(16));
            List<AdjustRecordColInfo> colDataInfos = appAdjustRecord.getColDataInfos();
            Set<String> keys = colDataInfos.stream().map(e -> "f" + e.getKey())
                    .collect(Collectors.toSet());
            colKeys.addAll(keys);
        }
        return recordInfos;
    }

    /**
     * Removes the export columns of measure and calculated type whose number is one of the
     * filtered-out column keys. Other column types are kept even when their number matches.
     */
    private void removeColInfo(List<BaseExportCol> rowInfos, List<String> removeKeys) {
        if (removeKeys.size() == 0) {
            return;
        }
        List<BaseExportCol> toRemove = new ArrayList<>(16);
        for (BaseExportCol rowInfo : rowInfos) {
            ColumnEnum rowType = rowInfo.getRowType();
            if (!(ColumnEnum.Measure == rowType
            || ColumnEnum.Cal == rowType)) {
                continue;
            }
            String number = rowInfo.getNumber();
            if (removeKeys.contains(number)) {
                toRemove.add(rowInfo);
            }
        }

        // Removal happens after the loop because removing from the list while iterating over it
        // would fail.
        rowInfos.removeAll(toRemove);
    }

    /**
     * Post-processes every non-empty row written below startRowIndex. The sheet's last row bounds
     * the loop, so rows left by earlier batches below this one are also revisited. Formula columns
     * are evaluated once per row from the parsed expressions, then values are scaled by the unit,
     * then cells with no matching adjustment record are blanked.
     */
    private void updateSheetData(XSSFSheet sheet, Map<String, Map<String, Integer>> colIndexes,
                                 Map<String, String> calCols, Set<String> currencyCols, BigDecimal unitData,
                                 Map<MembersKey, Set<String>> allRelateAdjustRecords, List<String> notDetailColKeys,
                                 IModelCacheHelper modelCacheHelper, String statisticsDim, String definedDimension,
                                 List<Dimension> rowDimensionList, int startRowIndex) {
        // 获取用来填充数据的起始行标和终止行标
        int lastRowNum = sheet.getLastRowNum();
        // 获取到表格数据的索引，并区分计算列的索引
        Map<String, Integer> measureIndex = colIndexes.get("measure");
        Map<String, Integer> numberCIndex = colIndexes.get("numberC");
        Map<String, Integer> dimensionIndex = colIndexes.get("dimension");
        Map<String, Integer> indexes_tmp = new HashMap<>(measureIndex);
        // Calculated columns are removed from the set handed to clearNotUseData, so formula
        // results are never blanked even on non-detail rows.
        calCols.keySet().forEach(indexes_tmp::remove);
        // The expression context sees both measure and numberC columns, so formulas can refer to
        // either kind by key.
        Map<String, Integer> indexes = new HashMap<>(measureIndex);
        indexes.putAll(numberCIndex);
        // 将计算列公式转换为表达式
        SheetExpressionContext sheetExpressionContext = new SheetExpressionContext();
        sheetExpressionContext.setMeasureIndex(indexes);
        // Parsed once for the whole sheet and reused for every row, since the formulas do not
        // depend on the row.
        Map<String, Iexpression> expression = parseToExpression(calCols, currencyCols);
        // 根据数据行在表格中的位置，更新表格数据
        for (int index = startRowIndex + 1; index <= lastRowNum; index++) {
            // Rows between here and the last row include the non-detail and defined-dimension rows
            // added by fillData, not only the tree rows.
            XSSFRow row = sheet.getRow(index);
            // Rows with no non-blank cell are skipped, so gaps in the sheet are neither computed
            // nor cleared.
            if (!isRowEmpty(row)) {
                // Formulas run before the unit is applied, so they work on the raw values loaded
                // from OLAP rather than on scaled ones.
                sheetExpressionContext.setRow(row);
                // 先进行计算列的公式计算
                updateCalCols(sheetExpressionContext, expression, calCols);
                // 数据行需要根据单位配置，处理完数据后再重新赋值表格数据
                updateRowUnit(row, indexes, currencyCols, unitData);
                // 根据每行的穿透能力和行的维度，清除不该穿透单元格内的数据
                clearNotUseData(row, allRelateAdjustRecords, notDetailColKeys,
                        modelCacheHelper, rowDimensionList, statisticsDim, definedDimension,
                        indexes_tmp, dimensionIndex);
            }
        }
    }

    /**
     * Reads the row's dimension members back from the sheet to decide its type, then blanks data
     * cells unless an adjustment record exists for the row's member combination and that column.
     * Rows of ROOT or COLLECT_DETAIL type are left untouched.
     */
    private void clearNotUseData(XSSFRow row, Map<MembersKey, Set<String>> allRelateAdjustRecords,
                                 List<String> notDetailColKeys, IModelCacheHelper modelCacheHelper,
                                 List<Dimension> rowDimensionList, String statisticsDim, String definedDimension,
                                 Map<String, Integer> indexes, Map<String, Integer> dimensionIndex) {
        // 获取当前行所关联的维度组合和组合所主导的穿透情况
        Map<String, String> dimMap = new HashMap<>(16);
        // The sheet is the source of the members here, so a row written with the defined
        // dimension's own number in its cell is judged by that value.
        getDimInfoInSheet(row, dimMap, dimensionIndex);
        DataType dataType = getDataType(dimMap, statisticsDim, definedDimension, modelCacheHelper);
        // 判断当前组合是否有追加调整记录，如果需要穿透的列不在allRelateAdjustRecords中，则需要清除内容
        MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimMap, rowDimensionList);
        // Null when no adjustment record matches the row; every candidate column is then blanked.
        Set<String> colKeys = allRelateAdjustRecords.get(membersKey);
        // Detail rows lose only the columns whose audit-trail member has children, minus those
        // hidden or read-only everywhere and minus those with a record for this row.
        if (DataType.DETAIL == dataType) {
            List<String> colKey_tmp = new ArrayList<>(notDetailColKeys);
            if (colKeys != null) {
                colKey_tmp.removeAll(colKeys);
            }
            // 清除不该穿透部分的内容
            clearCellValue(row, colKey_tmp, indexes);
        } else if (DataType.NOT_DETAIL == dataType){
            // Non-detail rows lose every measure column except calculated ones and those with a
            // record for this row.
            List<String> colKey_tmp = new ArrayList<>(indexes.keySet());
            if (colKeys != null) {
                colKey_tmp.removeAll(colKeys);
            }
            // 清除不该穿透部分的内容
            clearCellValue(row, colKey_tmp, indexes);
        }
    }

    /**
     * Writes an empty string into each listed column that has a mapped index and an existing cell.
     * Unknown keys and missing cells are skipped, so no cell is created.
     */
    private void clearCellValue(XSSFRow row, List<String> colKeys, Map<String, Integer> indexes) {
        if (colKeys == null || colKeys.size() == 0) {
            return;
        }
        colKeys.forEach(e -> {
            Integer index = indexes.get(e);
            if (index != null) {
                XSSFCell cell = row.getCell(index);
                if (cell != null) {
                    // An empty string is written rather than removing the cell, so the cell keeps
                    // its place in the row.
                    cell.setCellValue("");
                }
            }
        });
    }

    /**
     * Classifies a row from the members read back from the sheet. A non-leaf member on the
     * statistics dimension only marks a summary row. A non-leaf member on any other dimension than
     * the defined one makes the row NOT_DETAIL. A non-leaf member on the defined dimension gives
     * ROOT if it has no parent, else NOT_DETAIL. Example: statistics member non-leaf and all
     * others leaf gives COLLECT_DETAIL; all leaf gives DETAIL.
     */
    private DataType getDataType(Map<String, String> dimMap, String statisticsDim, String definedDimension,
                                 IModelCacheHelper modelCacheHelper) {
        // 是否是汇总行
        boolean isCollectRow = false;
        // 维度组合类型
        DataType dataType = null;
        for (Map.Entry<String, String> dimInfo : dimMap.entrySet()) {
            String key = dimInfo.getKey();
            String value = dimInfo.getValue();
            Member member = modelCacheHelper.getMember(key, value);
            if (member != null && !member.isLeaf()) {
                // The statistics dimension is checked first, so its members never decide
                // NOT_DETAIL or ROOT.
                if (statisticsDim.equals(key)) {
                    isCollectRow = true;
                } else {
                    // With no defined dimension this comparison is always true, so any non-leaf
                    // non-statistics member gives NOT_DETAIL.
                    if (!key.equals(definedDimension)) {
                        dataType = DataType.NOT_DETAIL;
                    } else {
                        // Once NOT_DETAIL is set it is never lowered to ROOT, but a ROOT found
                        // earlier can still be raised to NOT_DETAIL by a later dimension.
                        if (dataType != DataType.NOT_DETAIL) {
                            // 父级id为0说明是顶层成员
                            if (member.getParentId() == 0) {
                                dataType = DataType.ROOT;
                            } else {
                                dataType = DataType.NOT_DETAIL;
                            }
                        }
                    }
                }
            }
        }
        // Only reached when no non-statistics dimension held a non-leaf member, so the statistics
        // dimension alone decides between the two detail kinds.
        if (dataType == null) {
            dataType = isCollectRow ? DataType.COLLECT_DETAIL : DataType.DETAIL;
        }
        return dataType;
    }






    /**
     * Removes from cols, and returns the keys of, columns whose entity or account member fails the
     * check. When a dimension is also a column dimension, the member must be in the bill's
     * viewable set. Otherwise it must be in the user's read-permission set, where a null set
     * allows everything. A null showInfo filters nothing.
     */
    private List<String> filterCols(Map<String, Map<String, String>> cols, Set<String> colDimNums,
                                    CentralAppShowInfo showInfo, IModelCacheHelper modelCacheHelper,
                                    Long datasetId) {
        List<String> colKeys = new ArrayList<>(16);
        // Without show information no column is removed, so every export column is kept.
        if (showInfo == null) {
            return colKeys;
        }
        Long modelId = modelCacheHelper.getModelobj().getId();
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(datasetId);
        // 获取所有有权限的实体和科目
        Set<Long> permOrgIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId,
                bizModelId, DimMembPermType.READ, true);
        // Both permission sets are fetched up front for the business model bound to this dataset,
        // before any column is checked.
        Set<Long> permAccountIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Account.getNumber(), modelId,
                bizModelId, DimMembPermType.READ, true);
        Set<Long> entitySet = showInfo.getEntitySet();
        Set<Long> accountSet = showInfo.getAccountSet();
        String entity = SysDimensionEnum.Entity.getNumber();
        String account = SysDimensionEnum.Account.getNumber();
        // 实体和科目不在列维度中时按数据权限校验，否则按可查看范围校验
        boolean hasAccount = colDimNums.contains(SysDimensionEnum.Account.getNumber());
        // These flags pick, per dimension, which of the two checks checkDim applies.
        boolean hasEntity = colDimNums.contains(SysDimensionEnum.Entity.getNumber());
        for (Map.Entry<String, Map<String, String>> col : cols.entrySet()) {
            String key = col.getKey();
            Map<String, String> dims = col.getValue();
            // 权限集合为null时认为有所有权限
            if (!(checkDim(dims, entitySet, permOrgIds, !hasEntity, entity, modelCacheHelper)
                    && (checkDim(dims, accountSet, permAccountIds, !hasAccount, account, modelCacheHelper)))) {
                // A column fails if either the entity or the account check fails.
                colKeys.add(key);
            }
        }
        // Removed from the caller's column map in place, so later steps such as getColMetric never
        // see these columns.
        colKeys.forEach(cols::remove);
        return colKeys;
    }

    /**
     * Removes rows whose entity or account member is outside the bill's viewable sets, and returns
     * their keys. Unlike filterCols, a null viewable set filters nothing for that dimension, and a
     * null showInfo removes no row.
     */
    private List<String> filterRows(Map<String, Map<String, String>> cols, CentralAppShowInfo showInfo,
                                    IModelCacheHelper modelCacheHelper) {
        List<String> colKeys = new ArrayList<>(16);
        if (showInfo == null) {
            return colKeys;
        }
        // 获取可查看的实体和科目
        Set<Long> entitySet = showInfo.getEntitySet();
        Set<Long> accountSet = showInfo.getAccountSet();
        String entity = SysDimensionEnum.Entity.getNumber();
        String account = SysDimensionEnum.Account.getNumber();
        // The parameter named cols holds rows here; the same loop shape as filterCols is reused.
        for (Map.Entry<String, Map<String, String>> col : cols.entrySet()) {
            String key = col.getKey();
            Map<String, String> dims = col.getValue();
            // 可查看集合为null时不过滤
            if (!(checkDim(dims, entitySet, entity, modelCacheHelper)
                    && (checkDim(dims, accountSet, account, modelCacheHelper)))) {
                colKeys.add(key);
            }
        }
        // Done after the loop so the map is not changed while its entries are being iterated.
        colKeys.forEach(cols::remove);
        return colKeys;
    }

    /**
     * A row or column without a member on the dimension always passes. With checkPerm set it
     * passes when the permission set is null or holds the member id. Otherwise it passes only when
     * the viewable set is non-null and holds the id, so a null viewable set rejects every column
     * carrying the dimension.
     */
    private boolean checkDim(Map<String, String> dims, Set<Long> memberSet, Set<Long> permSet,
                             boolean checkPerm, String dim, IModelCacheHelper modelCacheHelper) {
        String entityNumber = dims.get(dim);
        if (StringUtils.isNotEmpty(entityNumber)) {
            Member member = modelCacheHelper.getMember(dim, entityNumber);
            Long entityId = member.getId();
            return checkPerm?(permSet == null || permSet.contains(entityId)):(memberSet != null && memberSet.contains(entityId));
        }
        return true;
    }

    /**
     * Passes when the dimension has no member or the viewable set is null; otherwise only members
     * whose id is in the set pass.
     */
    private boolean checkDim(Map<String, String> dims, Set<Long> memberSet, String dim, IModelCacheHelper modelCacheHelper) {
        String entityNumber = dims.get(dim);
        if (StringUtils.isNotEmpty(entityNumber) && memberSet!= null) {
            Member member = modelCacheHelper.getMember(dim, entityNumber);
            Long entityId = member.getId();
            return memberSet.contains(entityId);
        }
        return true;
    }

    /**
     * Builds the tree upward one level per call until no row can be lifted further, then returns
     * the current level as the roots. At each level, non-detail rows matching a tree node are
     * merged into it first, so their values are included before the node is summed into its
     * parent.
     */
    private List<StatisticRow> getRootRows(List<StatisticRow> rows, Map<String, Map<String, String>> notDetailRows,
                                           Map<String, Map<String, String>> others,
                                           Map<String, String> colMetric, IModelCacheHelper modelCacheHelper,
                                           String statisticsDim, Set<String> ignoreAggKeys) {
        // 更新父级非detail行行数据
        updateNotDetailRows(rows, notDetailRows, others, colMetric);
        // 获取上一级父级行数据
        List<StatisticRow> parentRows = getParentRows(rows, modelCacheHelper, statisticsDim, colMetric, ignoreAggKeys);
        // 查看此数据是否已是顶层数据
        return parentRows.size() == 0 ? rows :
                getRootRows(parentRows, notDetailRows, others, colMetric, modelCacheHelper, statisticsDim, ignoreAggKeys);
    }

    /**
     * Merges into a tree node each non-detail row with exactly the same member combination.
     * Additive metric values are added, and non-empty non-metric values such as text overwrite the
     * node's. Each merged row leaves notDetailRows and others, so no later level can merge it
     * again.
     */
    private void updateNotDetailRows(List<StatisticRow> rows, Map<String, Map<String, String>> notDetailRows,
                                     Map<String, Map<String, String>> others,
                                     Map<String, String> colMetric) {
        // Iterates over a copy because matched entries are removed from notDetailRows inside the
        // loop.
        Map<String, Map<String, String>> tmp = new HashMap<>(notDetailRows);
        for (Map.Entry<String, Map<String, String>> entry : tmp.entrySet()) {
            String index = entry.getKey();
            Map<String, String> value = entry.getValue();
            StatisticRow rowInList = getRowInList(rows, value);
            if (rowInList != null) {
                Map<String, String> remove = others.remove(index);
                updateOtherMapValue(rowInList.getOthers(), remove, colMetric, null);
                // Runs after the metric sum; it only touches columns missing from colMetric, so
                // summed values are not overwritten.
                updateNotMetricValue(rowInList.getOthers(), remove, colMetric);
                notDetailRows.remove(index);
            }
        }
    }

    /**
     * Copies into others_toAdd every entry whose column has no metric type and whose value is
     * non-empty. Empty source values never erase an existing text.
     */
    private void updateNotMetricValue(Map<String, String> others_toAdd, Map<String, String> others,
                                      Map<String, String> colMetric) {
        others.forEach((key, value) -> {
            String metricTypeIndex = colMetric.get(key);
            if (StringUtils.isEmpty(metricTypeIndex) && StringUtils.isNotEmpty(value)) {
                others_toAdd.put(key, value);
            }
        });
    }

    /**
     * Lifts one tree level by a single parent step. Rows whose non-statistics members match and
     * whose statistics members share a parent are merged into one parent row. A row with no
     * partner gets a parent of its own, which is merged with an equal parent built earlier.
     * Example: siblings A, B, C under P give P with A and B from the pair, then C's own parent
     * merged into P, leaving P with three children.
     */
    private List<StatisticRow> getParentRows(List<StatisticRow> rows, IModelCacheHelper modelCacheHelper,
                                             String statisticsDim, Map<String, String> colMetric, Set<String> ignoreAggKeys) {
        List<StatisticRow> parentRows = new ArrayList<>(16);
        List<Integer> hasUsedList = new ArrayList<>(16);
        if (rows.size() == 0) {
            return new ArrayList<>(16);
        }
        // Only the first row's level is checked, relying on getCurrentLevelMembers and this method
        // returning rows of one level. A level of 2 or less ends the climb.
        if (rows.get(0).getLevel() <= 2) {
            // 已经是最顶层行，直接返回空列表
            return new ArrayList<>(16);
        }
        // 遍历所有行，找到每个行的父级，如果有共同父级则进行合并，如果不存在共同的父级进行独立处理，最终返回所有的父级信息
        for (int i=0; i<rows.size(); i++) {
            // A row already taken as the partner of an earlier row is skipped; its values are
            // already in the parent built for that pair.
            if (!hasUsedList.contains(i)) {
                boolean hasCommonParent = false;
                StatisticRow row = rows.get(i);
                for (int j = i+1; j < rows.size(); j++) {
                    StatisticRow statisticRow = rows.get(j);
                    // Only the first partner after row i is paired here; any later siblings reach
                    // the same parent through the merge below when their own turn comes.
                    StatisticRow parentRow = getCommonParentRow(row, statisticRow, colMetric, modelCacheHelper,
                            statisticsDim, ignoreAggKeys);
                    if (parentRow != null) {
                        hasCommonParent = true;
                        hasUsedList.add(j);
                        StatisticRow rowInList = getRowInList(parentRows, parentRow.getRows());
                        if (rowInList == null) {
                            parentRows.add(parentRow);
                        } else {
                            updateChildInfo(rowInList, parentRow, colMetric, ignoreAggKeys);
                        }
                        // After the first partner is found the search stops, so row i is added to
                        // one parent only.
                        break;
                    }
                }
                if (!hasCommonParent) {
                    // The target level is one below the row's level, so the chain built by
                    // getParentRow stops after one step up.
                    StatisticRow parentRow = getParentRow(row, statisticsDim, modelCacheHelper, row.getLevel() - 1,
                            colMetric);
                    StatisticRow rowInList = getRowInList(parentRows, parentRow.getRows());
                    if (rowInList == null) {
                        parentRows.add(parentRow);
                    } else {
                        updateChildInfo(rowInList, parentRow, colMetric, ignoreAggKeys);
                    }
                }
            }
        }

        return parentRows;
    }

    /**
     * Returns a new parent row for two rows that agree on every dimension except the statistics
     * one and whose statistics members share a parent; otherwise returns null. The parent copies
     * the first row's metric values and adds the second's, using the ignore keys, and lists both
     * rows as children.
     */
    private StatisticRow getCommonParentRow(StatisticRow row, StatisticRow statisticRow, Map<String, String> colMetric,
                                            IModelCacheHelper modelCacheHelper, String statisticsDim,
                                            Set<String> ignoreAggKeys) {
        StatisticRow parentRow = null;
        Map<String, String> rows_first = row.getRows();
        Map<String, String> rows_second = statisticRow.getRows();
        if (checkOtherDimSame(rows_first, rows_second, statisticsDim)) {
            Member member_first = row.getMember();
            Member member_second = statisticRow.getMember();
            Member parentMember = getParentMember(member_first, member_second, modelCacheHelper);
            if (parentMember != null) {
                parentRow = new StatisticRow();
                // Starting from the first row's members is enough, since checkOtherDimSame has
                // shown the two rows equal outside the statistics dimension.
                Map<String, String> rows_parent = new HashMap<>(rows_first);
                rows_parent.put(statisticsDim, parentMember.getNumber());
                parentRow.setMember(parentMember);
                parentRow.setRows(rows_parent);
                Map<String, String> otherMap_new = new HashMap<>(16);
                // Only columns with a metric type are copied, so text columns never appear in the
                // new parent's values.
                row.getOthers().entrySet().stream().filter(e -> colMetric.containsKey(e.getKey()))
                                .forEach(e -> {
                                    String s = otherMap_new.put(e.getKey(), e.getValue());
                                });
                // Columns in the ignore set add zero, so the parent keeps the first row's value
                // for them; non-additive metric types keep the first row's value unchanged.
                updateOtherMapValue(otherMap_new, statisticRow.getOthers(), colMetric, ignoreAggKeys);
                parentRow.setOthers(otherMap_new);
                List<StatisticRow> children = parentRow.getChildren();
                children.add(row);
                children.add(statisticRow);
            }
        }
        return parentRow;
    }

    /**
     * Compares parent numbers only. When they match, the parent member is looked up by that number
     * in the first member's dimension; otherwise null is returned.
     */
    private Member getParentMember(Member first, Member second, IModelCacheHelper modelCacheHelper) {
        String parentNumber = first.getParentNumber();
        if (!parentNumber.equals(second.getParentNumber())) {
            return null;
        }
        return modelCacheHelper.getMember(first.getDimension().getNumber(), parentNumber);
    }

    /**
     * True when both maps have the same size and every key other than the statistics dimension
     * maps to an equal value in the second map. Example: {Entity=E1, Account=A1, S=X} and
     * {Entity=E1, Account=A1, S=Y} match, but a different Account does not.
     */
    private boolean checkOtherDimSame(Map<String, String> rows_first, Map<String, String> rows_second, String statisticsDim) {
        boolean isSame = true;
        if (!(rows_first.size() == rows_second.size())) {
            isSame = false;
            return isSame;
        }
        for (Map.Entry<String, String> row : rows_first.entrySet()) {
            String key = row.getKey();
            String value = row.getValue();
            if (statisticsDim.equals(key)) {
                continue;
            }
            String value_compare = rows_second.get(key);
            if (!value.equals(value_compare)) {
                isSame = false;
                return isSame;
            }
        }

        return isSame;
    }

    /**
     * Writes the rows of each root in turn, each with its subtree grouped under it. currentRow
     * always holds the index of the last row written, and every write first advances it.
     * insertRowIndexes and rowDimMapInSheet are shared across all roots, so later roots can add
     * their values into summary rows written by earlier ones.
     */
    private void fillData(XSSFSheet sheet, List<StatisticRow> rootRows, List<BaseExportCol> rowInfos,
                          Map<String, Map<String, String>> notDetailRows, Map<String, Map<String, String>> others,
                          List<String> statisticsDims, IModelCacheHelper modelCacheHelper,
                          Map<String, Map<String, Integer>> colIndexes,
                          Map<String, String> colMetric, String definedDimension, int currentRow,
                          Set<String> notAggKey4DefDim) {
        List<Integer> insertRowIndexes = new ArrayList<>(16);
        Map<Integer, Map<String, String>> rowDimMapInSheet = new HashMap<>(16);
        for (StatisticRow rootRow : rootRows) {
            // Level 0 marks a root, which is written without indentation depth.
            currentRow = addDefinedRowToSheet(sheet, rootRow, rowInfos, modelCacheHelper,
                    statisticsDims, colIndexes, insertRowIndexes, rowDimMapInSheet, colMetric, currentRow,
                    definedDimension, 0, notAggKey4DefDim);
            // Non-detail rows tied to the root through the other statistics dimensions are written
            // before the root itself.
            currentRow = fillNotDetailDataToSheet(sheet, rootRow, rowInfos, notDetailRows,
                    others, modelCacheHelper, statisticsDims,
                    colIndexes, colMetric, insertRowIndexes, rowDimMapInSheet, definedDimension, currentRow, 0);
            // The root row is not recorded in insertRowIndexes, so later rows never add their
            // values into it.
            fillRowDataToSheet(sheet, rootRow.getRows(), rowInfos, rootRow.getOthers(), statisticsDims, modelCacheHelper,
                    definedDimension, ++currentRow, 0);
            // The root's own level is the base from which each descendant's display level is
            // counted.
            int rowIndex = fillChildRows(sheet, rootRow, rowInfos, modelCacheHelper, notDetailRows,
                    others, statisticsDims, colIndexes, colMetric, insertRowIndexes, rowDimMapInSheet, currentRow,
                    definedDimension, rootRow.getLevel(), notAggKey4DefDim);
            if (currentRow != rowIndex) {
                currentRow = rowIndex;
            }
        }
    }

    /**
     * When a defined dimension exists, writes or updates one summary row that uses the dimension's
     * own number as its member. It then adds the row's metric values into every recorded row whose
     * first statistics member matches and whose other statistics members are ancestors or the same
     * member. Returns the index of the last written row, advanced by one only when a new summary
     * row is written.
     */
    private int addDefinedRowToSheet(XSSFSheet sheet, StatisticRow rootRow,
                                      List<BaseExportCol> rowInfos, IModelCacheHelper modelCacheHelper,
                                      List<String> statisticsDims, Map<String, Map<String, Integer>> colIndexes,
                                      List<Integer> insertRowIndexes, Map<Integer, Map<String, String>> rowDimMapInSheet,
                                      Map<String, String> colMetric,
                                      int rowIndex, String definedDimension, int level, Set<String> notAggKey4DefDim) {
        // Sentinel values: -2 means no defined dimension was handled, -1 means no matching summary
        // row exists yet, and any other value is the index of the existing one.
        int existRowIndex = -2;
        // 向定义维度数据行当中添加数据
        Map<String, String> rowsBase = rootRow.getRows();
        Map<String, String> others = rootRow.getOthers();
        Map<String, String> otherMap_new = new HashMap<>(16);
        // Only metric columns are carried into summary rows, so text values of a tree row never
        // reach them.
        others.entrySet().stream().filter(e -> colMetric.containsKey(e.getKey()))
                .forEach(e -> {
                    String s = otherMap_new.put(e.getKey(), e.getValue());
                });

        Map<String, Integer> dimensionIndex = colIndexes.get("dimension");
        Map<String, Integer> measureIndex = colIndexes.get("measure");
        if (StringUtils.isNotEmpty(definedDimension)) {
            Map<String, String> rows = new HashMap<>(rowsBase);
            // The defined dimension's cell is filled with the dimension number itself, so rows
            // sharing all other members fall into one summary row.
            rows.put(definedDimension, definedDimension);
            // Matching needs the whole combination to be equal, so summary rows differing in any
            // other member stay separate.
            existRowIndex = getRowIndexInSheet(sheet, rows, dimensionIndex, rowDimMapInSheet, insertRowIndexes);
            // A new summary row starts with this row's values and is recorded, so later rows add
            // into it instead of writing another.
            if (existRowIndex == -1) {
                rowIndex++;
                fillRowDataToSheet(sheet, rows, rowInfos, otherMap_new, statisticsDims, modelCacheHelper,
                        definedDimension, rowIndex, level);
                insertRowIndexes.add(rowIndex);
                rowDimMapInSheet.put(rowIndex, rows);
            } else {
                // notAggKey4DefDim columns are skipped here, so the existing summary row keeps the
                // value it was written with for them.
                addValueToDefinedRow(sheet, otherMap_new, measureIndex, existRowIndex, notAggKey4DefDim);
            }
        }
        // 查找需要累加数据的已插入行
        List<Integer> indexes = getAdjustRowsInSheet(sheet, rowsBase, dimensionIndex,
                rowDimMapInSheet, statisticsDims, insertRowIndexes, modelCacheHelper);
        // The summary row just written or updated is left out, so this row's values are not added
        // to it twice.
        if (existRowIndex == -1) {
            indexes.remove(Integer.valueOf(rowIndex));
        } else if (existRowIndex != -2) {
            indexes.remove(Integer.valueOf(existRowIndex));
        }
        // Each remaining match gets the values added in place; existing cells that do not hold
        // decimals are left unchanged.
        indexes.forEach(e -> {
            addValueToDefinedRow(sheet, otherMap_new, measureIndex, e, notAggKey4DefDim);
        });
        return rowIndex;
    }

    /**
     * Returns the recorded rows that count as higher-level summaries of rowsBase on every
     * statistics dimension. A row's members come from the cached map when present, otherwise they
     * are read back from its dimension cells.
     */
    private List<Integer> getAdjustRowsInSheet(XSSFSheet sheet, Map<String, String> rowsBase,
                                               Map<String, Integer> dimensionIndex,
                                               Map<Integer, Map<String, String>> rowDimMapInSheet,
                                               List<String> statisticsDims,
                                               List<Integer> insertRowIndexes, IModelCacheHelper modelCacheHelper) {
        List<Integer> rowIndexes = new ArrayList<>(16);
        for (Integer insertRowIndex : insertRowIndexes) {
            Map<String, String> dimMap = rowDimMapInSheet.get(insertRowIndex);
            // The cache misses only for rows recorded without a map, so a read from the sheet is
            // the fallback.
            if (dimMap == null || dimMap.size() == 0) {
                dimMap = getRowDimMapInSheet(sheet, dimensionIndex, insertRowIndex);
            }
            // 获取所有统计维度同上级的数据
            if (isNotDetailAdjustRow(dimMap, rowsBase, statisticsDims, modelCacheHelper)) {
                rowIndexes.add(insertRowIndex);
            }
        }
        return rowIndexes;
    }

    /**
     * True when the first statistics dimension has the same member in both maps and, on every
     * statistics dimension, the sheet row's member lies on the base member's path. A missing
     * member on any dimension makes it false.
     */
    private boolean isNotDetailAdjustRow(Map<String, String> dimMap, Map<String, String> rowsBase,
                                         List<String> statisticsDims, IModelCacheHelper modelCacheHelper) {
        boolean isAdjustRow = true;
        for (String statisticsDim : statisticsDims) {
            // 获取所有统计维度同上级的数据
            String member = dimMap.get(statisticsDim);
            String memberBase = rowsBase.get(statisticsDim);
            int index = statisticsDims.indexOf(statisticsDim);
            // 第一个统计维度的成员必须相同
            if ((index == 0 && !member.equals(memberBase))
                    || !isHighLevel(statisticsDim, member, memberBase, modelCacheHelper)) {
                isAdjustRow = false;
                break;
            }
        }
        return isAdjustRow;
    }

    /**
     * True when every segment of the member's long number, split on '!', appears in the base
     * member's long number. Example: member A!A1 and base A!A1!A11 give true; the reverse gives
     * false. An unknown member on either side gives false.
     */
    private boolean isHighLevel(String dimNumber, String memberNumber, String memberBaseNumber,
                                IModelCacheHelper modelCacheHelper) {
        Member member = modelCacheHelper.getMember(dimNumber, memberNumber);
        if (member == null) {
            return false;
        }
        List<String> memberLongNumbers = Arrays.asList(member.getLongNumber().split("!"));
        Member memberBase = modelCacheHelper.getMember(dimNumber, memberBaseNumber);
        if (memberBase == null) {
            return false;
        }
        List<String> longNumbers = Arrays.asList(memberBase.getLongNumber().split("!"));
        return (longNumbers.containsAll(memberLongNumbers));
    }

    /**
     * Rebuilds a recorded row's member combination from its dimension cells, keyed by dimension
     * number; every mapped cell is expected to exist.
     */
    private Map<String, String> getRowDimMapInSheet(XSSFSheet sheet,
                                                    Map<String, Integer> dimensionIndex,
                                                    Integer insertRowIndex) {
        Map<String, String> dimMap = new HashMap<>(16);
        XSSFRow row = sheet.getRow(insertRowIndex);
        for (Map.Entry<String, Integer> dimColInfo : dimensionIndex.entrySet()) {
            String key = dimColInfo.getKey();
            Integer index = dimColInfo.getValue();
            XSSFCell cell = row.getCell(index);
            String value = cell.getStringCellValue();
            dimMap.put(key, value);
        }
        return dimMap;
    }

    /**
     * Adds the given values into the existing row's measure cells, skipping columns in
     * notAggKey4DefDim. A cell changes only when both its text and the added value convert to
     * decimals. Example: "100" plus "20" gives "120", while a blank added value leaves "100".
     */
    private void addValueToDefinedRow(XSSFSheet sheet, Map<String, String> others,
                                      Map<String, Integer> colIndexes, int existRowIndex,
                                      Set<String> notAggKey4DefDim) {
        XSSFRow row = sheet.getRow(existRowIndex);
        for (Map.Entry<String, Integer> colInfo : colIndexes.entrySet()) {
            String key = colInfo.getKey();
            if (notAggKey4DefDim != null && notAggKey4DefDim.contains(key)) {
                continue;
            }
            Integer index = colInfo.getValue();
            XSSFCell cell = row.getCell(index);
            String value = cell.getStringCellValue();
            String value_add = others.get(key);
            BigDecimal bigDecimal = ConvertUtils.toDecimal(value);
            BigDecimal bigDecimal_add = ConvertUtils.toDecimal(value_add);
            if (bigDecimal != null && bigDecimal_add != null) {
                BigDecimal afterCal = bigDecimal_add.add(bigDecimal);
                cell.setCellValue(afterCal.toString());
            }
        }
    }

    /**
     * Writes the non-detail rows tied to the current row through the other statistics dimensions.
     * Each one is first added into recorded rows that are equal to it or its ancestors. If none of
     * them is equal, it is written as a new row holding its own values plus the current row's
     * additive metrics, and recorded. Returns the last written index.
     */
    private int fillNotDetailDataToSheet(XSSFSheet sheet, StatisticRow row, List<BaseExportCol> rowInfos,
                                         Map<String, Map<String, String>> notDetail_rows,
                                         Map<String, Map<String, String>> others,
                                         IModelCacheHelper modelCacheHelper, List<String> statisticsDims,
                                         Map<String, Map<String, Integer>> colIndexes,
                                         Map<String, String> colMetric, List<Integer> insertRowIndexes,
                                         Map<Integer, Map<String, String>> rowDimMapInSheet,
                                         String definedDimension, int rowIndex, int level) {
        List<StatisticRow> notDetailRows = getCurRowRelateNotDetailRows(
                row.getRows(), notDetail_rows, others, modelCacheHelper, statisticsDims);
        Map<String,String> othersMap = row.getOthers();
        for (StatisticRow notDetailRow : notDetailRows) {
            boolean containSelf = addValuesToAncestorRow(sheet, notDetailRow.getRows(),
                    notDetailRow.getOthers(), colIndexes, insertRowIndexes, rowDimMapInSheet, modelCacheHelper);
            // A row equal to this one already exists and has just received its values, so writing
            // it again would duplicate it.
            if (!containSelf) {
                // 将当前行的值累加在非detail行上
                Map<String, String> other_tmp = new HashMap<>(notDetailRow.getOthers());
                // The tree row's additive metrics are added to the non-detail row's own values, so
                // the new row already includes this branch.
                updateOtherMapValue(other_tmp, othersMap, colMetric, null);
                Map<String, String> rows = notDetailRow.getRows();
                rowIndex++;
                fillRowDataToSheet(sheet, rows, rowInfos, other_tmp, statisticsDims,
                        modelCacheHelper, definedDimension, rowIndex, level);
                // Recording the row lets later tree rows add their values into it instead of
                // writing another.
                insertRowIndexes.add(rowIndex);
                rowDimMapInSheet.put(rowIndex, rows);
            }
        }

        return rowIndex;
    }

    /**
     * Adds the given values into every recorded row that equals the combination or holds its
     * ancestors on every dimension. Text columns are overwritten only on the equal row. Returns
     * whether such an equal row was found.
     */
    private boolean addValuesToAncestorRow(XSSFSheet sheet, Map<String, String> rows, Map<String, String> othersMap,
                                           Map<String, Map<String, Integer>> colIndexes, List<Integer> insertRowIndexes,
                                           Map<Integer, Map<String, String>> rowDimMapInSheet,
                                           IModelCacheHelper modelCacheHelper) {
        boolean containSelf = false;
        Map<String, Integer> dimension = colIndexes.get("dimension");
        Map<String, Integer> measure = colIndexes.get("measure");
        Map<String, Integer> text = colIndexes.get("text");
        // 遍历所有的行，看非detail行是否属于sheet中的某一行的祖先行
        for (Integer insertRowIndex : insertRowIndexes) {
            XSSFRow row = sheet.getRow(insertRowIndex);
            Map<String, String> dimMap = rowDimMapInSheet.get(insertRowIndex);
            // When no cached map exists the members are read from the row's cells; a blank cached
            // map is filled in place.
            if (dimMap == null || dimMap.size() == 0) {
                if (dimMap == null) {
                    dimMap = new HashMap<>(16);
                }
                getDimInfoInSheet(row, dimMap, dimension);
            }
            RowType rowType = getRowType(dimMap, rows, modelCacheHelper);
            if (RowType.NO_RELATE == rowType) {
                continue;
            }
            // 只有自身行才更新文本列
            if (RowType.SELF == rowType) {
                // Only the row equal to the combination takes the text values; ancestor rows keep
                // their own text.
                updateSheetRowValue(row, othersMap, text, false);
                containSelf = true;
            }
            // 将值累加到该行中
            updateSheetRowValue(row, othersMap, measure, true);
        }
        return containSelf;
    }

    /**
     * Puts each dimension's cell text into dimMap under the dimension number. Columns without a
     * cell are skipped, so the map may have fewer entries than dimension.
     */
    private void getDimInfoInSheet(XSSFRow row, Map<String, String> dimMap, Map<String, Integer> dimension) {
        for (Map.Entry<String, Integer> dimensionEntry : dimension.entrySet()) {
            String key = dimensionEntry.getKey();
            Integer value = dimensionEntry.getValue();
            XSSFCell cell = row.getCell(value);
            if (cell == null) {
                continue;
            }
            String cellValue = cell.getStringCellValue();
            dimMap.put(key, cellValue);
        }
    }

    /**
     * SELF when both maps are equal. ANCESTOR when they have the same size and, for each
     * dimension, the sheet row's member equals the member or appears in its '!'-split long number.
     * Otherwise NO_RELATE. Example: sheet row {S=A} against {S=A!A1's member A1} is ANCESTOR,
     * since A is on the path.
     */
    private RowType getRowType(Map<String, String> dimMap,
                               Map<String, String> rows, IModelCacheHelper modelCacheHelper) {
        RowType rowType = RowType.NO_RELATE;
        if (dimMap == null) {
            return rowType;
        }
        // 等于维度组合，认为是自身
        if (dimMap.equals(rows)) {
            rowType = RowType.SELF;
        } else {
            // 不等于维度组合，则继续判断sheet中的行的所有维度是否都是当前rows的父级成员
            if (rows == null || rows.size() == 0 || rows.size() != dimMap.size()){
                // Maps of different size cannot relate, so a sheet row with a blank dimension cell
                // never counts as an ancestor.
                return rowType;
            }
            rowType = RowType.ANCESTOR;
            for (Map.Entry<String, String> row : rows.entrySet()) {
                String dimKey = row.getKey();
                String memberNumber = row.getValue();
                String compareMember = dimMap.get(dimKey);
                // Equal members need no path lookup; a member missing from the cache is also
                // skipped and so does not break the relation.
                if (memberNumber.equals(compareMember)) {
                    continue;
                }
                Member member = modelCacheHelper.getMember(dimKey, memberNumber);
                if (member != null) {
                     String longNumber = member.getLongNumber();
                     String[] split = longNumber.split("!");
                     List<String> ancestors = Arrays.asList(split);
                     if (!ancestors.contains(compareMember)) {
                         rowType = RowType.NO_RELATE;
                         return rowType;
                     }
                }
            }
        }
        return  rowType;
    }

    /**
     * Returns the first recorded row whose member combination equals rows, using the cached map or
     * the row's cells; -1 when none matches.
     */
    private int getRowIndexInSheet(XSSFSheet sheet, Map<String, String> rows,
                                   Map<String, Integer> dimColIndexes,
                                   Map<Integer, Map<String, String>> rowDimMapInSheet,
                                   List<Integer> insertRowIndexes) {
        int existRowIndex = -1;
        for (Integer insertIndex : insertRowIndexes) {
            Map<String, String> rowMap = rowDimMapInSheet.get(insertIndex);
            if (rowMap == null || rowMap.size() == 0) {
                rowMap = getRowDimMapInSheet(sheet, dimColIndexes, insertIndex);
            }
            if (rows.equals(rowMap)) {
                existRowIndex = insertIndex;
                break;
            }
        }
        return existRowIndex;
    }

    /**
     * For metric columns the value is added into the cell when both sides convert to decimals;
     * otherwise the cell is overwritten with the given value, which may be null. For text columns
     * the cell is always overwritten. Every mapped cell is expected to exist.
     */
    private void updateSheetRowValue(XSSFRow row, Map<String, String> others,
                                     Map<String, Integer> colIndexes, boolean isMetric) {
        for (Map.Entry<String, Integer> colInfo : colIndexes.entrySet()) {
            String key = colInfo.getKey();
            Integer index = colInfo.getValue();
            XSSFCell cell = row.getCell(index);
            String value_add = others.get(key);
            if (isMetric) {
                String value = cell.getStringCellValue();
                BigDecimal bigDecimal = ConvertUtils.toDecimal(value);
                BigDecimal bigDecimal_add = ConvertUtils.toDecimal(value_add);
                if (bigDecimal == null || bigDecimal_add == null) {
                    cell.setCellValue(value_add);
                } else {
                    BigDecimal afterCal = bigDecimal_add.add(bigDecimal);
                    cell.setCellValue(afterCal.toString());
                }
            } else {
                cell.setCellValue(value_add);
            }
        }
    }

    /**
     * Builds every combination that swaps the secondary statistics members for themselves or their
     * ancestors. It keeps those that match a stored non-detail row and takes them out of the
     * shared map, so each is written only once. With a single statistics dimension nothing is
     * returned.
     */
    private List<StatisticRow> getCurRowRelateNotDetailRows(Map<String, String> rows,
                                                            Map<String, Map<String, String>> notDetailRows,
                                                            Map<String, Map<String, String>> others,
                                                            IModelCacheHelper modelCacheHelper,
                                                            List<String> statisticsDims) {
        List<StatisticRow> statisticRows = new ArrayList<>(16);
        // With one statistics dimension there are no secondary dimensions, and getAllParentRows
        // would have no entry to read.
        if (statisticsDims.size() <= 1) {
            return statisticRows;
        }
        // 获取除第一个统计维度外各统计维度的上级成员
        List<Pair<String, List<String>>> parentNumberList = getParentNumberList(statisticsDims, rows, modelCacheHelper);
        // 获取该维度组合的所有父级维度组合
        statisticRows.addAll(getAllParentRows(parentNumberList, rows, 0));
        // 遍历父级维度组合列表，用非detail行的数据进行替换
        statisticRows = replaceByNotDetailRows(statisticRows, notDetailRows, others);
        return statisticRows;
    }

    /**
     * Keeps only the combinations found among the non-detail rows and attaches a copy of each
     * one's stored values. The matched entries are removed from notDetailRows, so a later tree row
     * cannot claim them again.
     */
    private List<StatisticRow> replaceByNotDetailRows(List<StatisticRow> statisticRows,
                                                      Map<String, Map<String, String>> notDetailRows,
                                                      Map<String, Map<String, String>> others) {
        // Removal happens on a copy while the original list is iterated, avoiding changes to the
        // list being looped over.
        List<StatisticRow> rows = new ArrayList<>(statisticRows);
        for (StatisticRow statisticRow : statisticRows) {
            String index = getRowIndexInMap(statisticRow, notDetailRows);
            if (StringUtils.isEmpty(index)) {
                rows.remove(statisticRow);
            } else {
                // Removing the entry here also keeps replaceByNotDetailRows from matching it twice
                // within this one list.
                notDetailRows.remove(index);
                if (CollectionUtils.isNotEmpty(others)) {
                    Map<String,String> otherValues = new HashMap<>(others.get(index));
                    statisticRow.setOthers(otherValues);
                }
            }
        }
        return rows;
    }

    /**
     * Linear search returning the key of the first non-detail row with an equal member map, or
     * null.
     */
    private String getRowIndexInMap(StatisticRow statisticRow, Map<String, Map<String, String>> notDetailRows) {
        String index = null;
        Map<String, String> rows = statisticRow.getRows();
        for (Map.Entry<String, Map<String, String>> notDetailRow : notDetailRows.entrySet()) {
            Map<String, String> rowValue = notDetailRow.getValue();
            if (rows.equals(rowValue)) {
                index = notDetailRow.getKey();
                break;
            }
        }
        return index;
    }

    /**
     * Recursively forms the cross product of the candidate members, one secondary dimension per
     * depth. Example: S1 candidates [A, A1] and S2 candidates [B] give two combinations, (A, B)
     * and (A1, B), each with the other members unchanged.
     */
    private List<StatisticRow> getAllParentRows(List<Pair<String, List<String>>> parentNumberList,
                                                Map<String, String> rows, int index) {
        List<StatisticRow> statisticRows = new ArrayList<>(16);
        Pair<String, List<String>> parentPair = parentNumberList.get(index);
        String dimNumber = parentPair.p1;
        List<String> parentNumbers = parentPair.p2;
        for (String parentNumber : parentNumbers) {
            Map<String, String> rowMap = new HashMap<>(rows);
            rowMap.put(dimNumber, parentNumber);
            // 继续组合下一个统计维度的上级成员
            if (index < parentNumberList.size() - 1) {
                // Not the last dimension yet, so the partial combination is extended with each
                // member of the next one.
                statisticRows.addAll(getAllParentRows(parentNumberList, rowMap, index+1));
            } else {
                StatisticRow statisticRow = new StatisticRow();
                statisticRow.setRows(rowMap);
                statisticRows.add(statisticRow);
            }
        }

        return statisticRows;
    }

    /**
     * For each secondary statistics dimension, lists the '!'-separated segments of the row
     * member's long number, the member itself included, as the candidates substituted by
     * getAllParentRows.
     */
    private List<Pair<String, List<String>>> getParentNumberList(List<String> statisticsDims,
                                                              Map<String, String> rows,
                                                              IModelCacheHelper modelCacheHelper) {
        List<Pair<String, List<String>>> parentNumberList = new ArrayList<>(16);
        // 获取除第一个统计维度外各统计维度长编码中的成员，包括成员自身
        for (int i=1; i<statisticsDims.size(); i++) {
            String statisticsDim = statisticsDims.get(i);
            String statisticsMember = rows.get(statisticsDim);
            Member member = modelCacheHelper.getMember(statisticsDim, statisticsMember);
            String longNumber = member.getLongNumber();
            String[] split = longNumber.split("!");
            // Segments are kept in long-number order, from the top of the hierarchy down to the
            // member.
            parentNumberList.add(new Pair<>(statisticsDim, Arrays.asList(split)));
        }
        return parentNumberList;
    }

    /**
     * Writes each child depth-first in the same order as fillData writes a root: defined summary
     * row, related non-detail rows, the child, then its own subtree. Whenever a subtree adds rows
     * they are grouped and collapsed under the child. Returns the last written index.
     */
    private int fillChildRows(XSSFSheet sheet, StatisticRow row, List<BaseExportCol> rowInfos,
                              IModelCacheHelper modelCacheHelper, Map<String, Map<String, String>> notDetail_rows,
                              Map<String, Map<String, String>> others, List<String> statisticsDims,
                              Map<String, Map<String, Integer>> colIndexes,
                              Map<String, String> colMetric, List<Integer> insertRowIndexes,
                              Map<Integer, Map<String, String>> rowDimMapInSheet, int rowIndex,
                              String definedDimension, int baseLevel, Set<String> notAggKey4DefDim) {
        List<StatisticRow> children = row.getChildren();
        if (children.size() == 0) {
            return rowIndex;
        }
        for (StatisticRow child : children) {
            // Display level counts from the root's level. Example: root at level 3 and child at
            // level 5 give level 2.
            int level = child.getLevel() - baseLevel;
            rowIndex = addDefinedRowToSheet(sheet, child, rowInfos, modelCacheHelper, statisticsDims,
                    colIndexes, insertRowIndexes, rowDimMapInSheet, colMetric, rowIndex, definedDimension,
                    level, notAggKey4DefDim);
            rowIndex = fillNotDetailDataToSheet(sheet, child, rowInfos,
                    notDetail_rows, others, modelCacheHelper, statisticsDims,
                    colIndexes, colMetric ,insertRowIndexes, rowDimMapInSheet,
                    definedDimension, rowIndex, level);
            // The child row is not recorded, so later rows never add their values into it.
            fillRowDataToSheet(sheet, child.getRows(), rowInfos, child.getOthers(),
                    statisticsDims, modelCacheHelper, definedDimension, ++rowIndex, level);
            int afterRowIndex = fillChildRows(sheet, child,
                    rowInfos, modelCacheHelper, notDetail_rows, others, statisticsDims,
                    colIndexes, colMetric, insertRowIndexes, rowDimMapInSheet, rowIndex,
                    definedDimension, baseLevel, notAggKey4DefDim);
            // A changed index means the recursion wrote rows below this child, so there is
            // something to group.
            if (afterRowIndex != rowIndex) {
                rowIndex++;
                // Example: child written at row 10 and its subtree ending at row 14 give a
                // collapsed group over rows 11 to 14, leaving the child visible.
                sheet.groupRow(rowIndex, afterRowIndex);
                sheet.setRowGroupCollapsed(rowIndex, true);
                rowIndex = afterRowIndex;
            }
        }
        return rowIndex;
    }

    /**
     * Moves every row holding any non-detail member out of rows into the returned map, keeping the
     * same keys. Detail rows stay where they are.
     */
    private Map<String, Map<String, String>> getNotDetailRows(Map<String, Map<String, String>> rows, IModelCacheHelper modelCacheHelper) {
        // Iterates over a copy because entries are removed from rows inside the loop.
        Map<String, Map<String, String>> tmp = new HashMap<>(rows);
        Map<String, Map<String, String>> notDetailRows = new HashMap<>(16);
        // 获取所有非detail级别的行
        for (Map.Entry<String, Map<String, String>> entry : tmp.entrySet()) {
            if (!isAllDetailMember(entry.getValue(), modelCacheHelper)) {
                notDetailRows.put(entry.getKey(), entry.getValue());
                rows.remove(entry.getKey());
            }
        }

        return notDetailRows;
    }

    /**
     * 获取所有行中当前层级的所有统计维度成员
     * @param rows          行集合
     * @param others        统计列的值集合
     * @param colMetric     指标列类型集合
     * @param modelCacheHelper  缓存帮助类
     * @param statisticsDim     统计项
     * @param ignoreAggKeys     忽略累加列的字段
     * @return              当前层级的所有统计维度成员集合
     */
    private List<StatisticRow> getCurrentLevelMembers(Map<String, Map<String, String>> rows,
                                                      Map<String, Map<String, String>> others,
                                                      Map<String, String> colMetric,
                                                      IModelCacheHelper modelCacheHelper,
                                                      String statisticsDim, Set<String> ignoreAggKeys) {
        // 99 starts above any expected level, so the first row always sets the minimum. Each time
        // a shallower row appears, the rows collected so far are lifted to that level. Example:
        // levels 4, then 3, then 5 give one level-4 row, lifted to its level-3 parent, then a
        // level-5 row chained up two steps.
        int minIndex = 99;
        List<StatisticRow> statisticRows = new ArrayList<>(16);
        // 获取所有行中当前层级的成员，并将其他层级的成员整合到其父级中
        for (Map.Entry<String, Map<String, String>> row : rows.entrySet()) {
            String index = row.getKey();
            Map<String, String> rowDimMap = row.getValue();
            Map<String, String> otherMap = others.get(index);
            if (otherMap == null) {
                otherMap = new HashMap<>(16);
            }
            String statisticMember = rowDimMap.get(statisticsDim);
            Member member = modelCacheHelper.getMember(statisticsDim, statisticMember);
            int level = member.getLevel();
            if (level < minIndex) {
                minIndex = level;
                statisticRows = updateStatisticRows(statisticRows,
                        statisticsDim, colMetric, ignoreAggKeys, modelCacheHelper, level);
            }
            // A combination already in the list, for example a parent built from a deeper row, is
            // not added again.
            if (!containRow(statisticRows, rowDimMap)) {
                StatisticRow statisticRow = new StatisticRow();
                statisticRow.setMember(member);
                statisticRow.setRows(rowDimMap);
                statisticRow.setOthers(otherMap);
                // Rows at the shallowest level found so far go in as they are; deeper rows are
                // replaced by their ancestor at that level.
                if (level == minIndex) {
                    statisticRows.add(statisticRow);
                } else {
                    // 找到该行的父级，没有则添加，有则更新
                    StatisticRow parentRow = getParentRow(statisticRow, statisticsDim, modelCacheHelper, minIndex, colMetric);
                    // Ancestors equal to one already in the list are merged into it, so the list
                    // holds one node per combination.
                    Map<String, String> rows_parent = parentRow.getRows();
                    StatisticRow rowInList = getRowInList(statisticRows, rows_parent);
                    if (rowInList == null) {
                        statisticRows.add(parentRow);
                    } else {
                        updateChildInfo(rowInList, parentRow, colMetric, ignoreAggKeys);
                    }
                }
            }
        }
        return statisticRows;
    }

    /**
     * Merges a freshly built parent into its existing copy: the new children are appended and the
     * additive values added, with ignore keys adding zero.
     */
    private void updateChildInfo(StatisticRow rowInList, StatisticRow parentRow,
                                 Map<String, String> colMetric, Set<String> ignoreAggKey) {
        List<StatisticRow> children = rowInList.getChildren();
        children.addAll(parentRow.getChildren());
        updateOtherMapValue(rowInList.getOthers(), parentRow.getOthers(), colMetric, ignoreAggKey);
    }

    /**
     * 判断列表中是否已经维护了当前行
     * @param statisticRows 行列表
     * @param rowDimMap     当前行
     * @return              是否已经维护了当前行
     */
    private boolean containRow(List<StatisticRow> statisticRows, Map<String, String> rowDimMap) {
        StatisticRow statisticRow = getRowInList(statisticRows, rowDimMap);
        return statisticRow != null;
    }

    /**
     * Linear search returning the first row whose member map equals the given one, or null.
     */
    private StatisticRow getRowInList(List<StatisticRow> statisticRows, Map<String, String> rowDimMap) {
        StatisticRow statisticRow_result = null;
        for (StatisticRow statisticRow : statisticRows) {
            Map<String, String> rows = statisticRow.getRows();
            if (rows.equals(rowDimMap)) {
                statisticRow_result = statisticRow;
                break;
            }
        }
        return statisticRow_result;
    }

    /**
     * Lifts every collected row to its ancestor at the new level and merges ancestors that share a
     * combination. The earlier nodes become their children.
     */
    private List<StatisticRow> updateStatisticRows(List<StatisticRow> statisticRows,
                                                   String statisticsDim, Map<String, String> colMetric,
                                                   Set<String> ignoreAggKeys,
                                                   IModelCacheHelper modelCacheHelper, int level) {
        // 在开始新层级的时候需要查看行列表中的行在新层级上的父级，相同父级只保留一个，不同的保留多个
        List<StatisticRow> statisticRows_new = new ArrayList<>(16);
        for (StatisticRow statisticRow : statisticRows) {
            StatisticRow parent = getParentRow(statisticRow, statisticsDim, modelCacheHelper, level, colMetric);
            Map<String, String> rows = parent.getRows();
            StatisticRow rowInList = getRowInList(statisticRows_new, rows);
            if (rowInList == null) {
                statisticRows_new.add(parent);
            } else {
                updateChildInfo(rowInList, parent, colMetric, ignoreAggKeys);
            }
        }
        return statisticRows_new;
    }

    /**
     * Adds each currency, non-monetary or rate value of others into others_toAdd, treating a
     * missing or non-decimal value on either side as 0 and columns in ignoreColKeys as 0. Example:
     * "100" plus "25.5" gives "125.5". Other columns are left alone, and an ignored column still
     * gets a target value, "0" when none existed.
     */
    private void updateOtherMapValue(Map<String, String> others_toAdd, Map<String, String> others,
                                     Map<String, String> colMetric, Set<String> ignoreColKeys) {
        others.forEach((key, value) -> {
            String metricTypeIndex = colMetric.get(key);
            if (StringUtils.isNotEmpty(metricTypeIndex) && isCanAddType(metricTypeIndex)) {
                BigDecimal bigDecimal = (ignoreColKeys != null && ignoreColKeys.contains(key))?
                        null : ConvertUtils.toDecimal(value);
                if (bigDecimal == null) {
                    bigDecimal = new BigDecimal(0);
                }
                BigDecimal bigDecimal_toAdd = ConvertUtils.toDecimal(others_toAdd.get(key));
                if (bigDecimal_toAdd == null) {
                    bigDecimal_toAdd = new BigDecimal(0);
                }
                BigDecimal afterAdd = bigDecimal_toAdd.add(bigDecimal);
                others_toAdd.put(key, afterAdd.toString());
            }
        });
    }

    /**
     * Only these three metric types are summed into parent rows; any other metric type keeps the
     * first child's value.
     */
    private boolean isCanAddType(String metricTypeIndex) {
        return MetricDataTypeEnum.CURRENCY.getIndex().equals(metricTypeIndex)
                || MetricDataTypeEnum.NONMONETARY.getIndex().equals(metricTypeIndex)
                || MetricDataTypeEnum.RATE.getIndex().equals(metricTypeIndex);
    }

    /**
     * 获取当前行的父级行信息
     * 继续递归获得父级的父级，直到level级别的元素
     * @param statisticRow              当前行
     * @param statisticsDim             统计项
     * @param modelCacheHelper          缓存帮助类
     * @param level                     level级别的元素
     * @param colMetric                 指标列
     * @return                          当前行的父级行信息
     */
    private StatisticRow getParentRow(StatisticRow statisticRow, String statisticsDim,
                                      IModelCacheHelper modelCacheHelper, int level,
                                      Map<String, String> colMetric) {
        // Each step copies the child's metric values into the new parent unchanged. A chain built
        // from one row therefore carries that row's values at every level until merges add more.
        StatisticRow parentRow = null;
        Map<String, String> rowDimMap = statisticRow.getRows();
        Map<String, String> otherMap = statisticRow.getOthers();
        Member member = statisticRow.getMember();
        String parentNumber = member.getParentNumber();
        Member parent = modelCacheHelper.getMember(statisticsDim, parentNumber);
        // 生成父级行信息的维度成员
        Map<String, String> rowDimMap_new = new HashMap<>(rowDimMap);
        rowDimMap_new.put(statisticsDim, parent.getNumber());
        // 生成父级行信息
        StatisticRow statisticRow_parent = new StatisticRow();
        statisticRow_parent.setMember(parent);
        statisticRow_parent.setRows(rowDimMap_new);
        Map<String, String> otherMap_new = new HashMap<>(16);
        // A row without value map gives a parent with an empty value map, not null.
        if (otherMap != null) {
            otherMap.entrySet().stream().filter(e -> colMetric.containsKey(e.getKey()))
                    .forEach(e -> {
                        String s = otherMap_new.put(e.getKey(), e.getValue());
                    });
        }
        statisticRow_parent.setOthers(otherMap_new);
        // 将当前行添加到父级的子级中
        List<StatisticRow> children = statisticRow_parent.getChildren();
        children.add(statisticRow);
        // 未到目标层级时继续向上获取父级
        int level_parent = parent.getLevel();
        // Example: child at level 5 and target level 3 build a level-4 parent, then a level-3 one,
        // which is returned with the whole chain below it.
        if (level_parent > level) {
            parentRow = getParentRow(statisticRow_parent, statisticsDim, modelCacheHelper, level, colMetric);
        } else {
            parentRow = statisticRow_parent;
        }

        return parentRow;
    }

    /**
     * A row counts as empty when it is null, has no cells, or every cell from the first to the
     * last index is missing or blank.
     */
    private boolean isRowEmpty(XSSFRow row) {
        boolean isEmpty = false;
        // getLastCellNum returns -1 for a row with no cells, so both values are tested.
        if (row == null || ((row.getLastCellNum() == 0 || row.getLastCellNum() == -1) && row.getPhysicalNumberOfCells() == 0)) {
            isEmpty = true;
        } else {
            short firstCellNum = row.getFirstCellNum();
            short lastCellNum = row.getLastCellNum();
            // The loop stops at the first non-blank cell; otherwise the last cell checked leaves
            // the result true.
            for (int i=firstCellNum; i< lastCellNum; i++) {
                XSSFCell cell = row.getCell(i);
                if (cell != null
                        && !StringUtils.isEmpty(cell.getStringCellValue())) {
                    isEmpty = false;
                    break;
                } else {
                    isEmpty = true;
                }
            }
        }
        return isEmpty;
    }

    /**
     * Reads the template's aggregate columns and queries OLAP once over the hidden members, all
     * column members and every parent node's members. For each parent node it returns the value of
     * each aggregate column, starting from 0. A cell matching the node's members joined with the
     * column's members replaces that value rather than adding to it.
     */
    private Map<Map<String, String>, Map<String, BigDecimal>> getNoDetailOlapData(List<StatisticRow> rootRows,
                                                                                  Long modelId, Long datasetId,
                                                                                  Map<String, String> hiddenDimMemMap,
                                                                                  Map<String, Map<String, String>> cols,
                                                                                  Long tempId) {
        Set<String> aggColumnKeys = new HashSet<>(16);
        // 获取需要汇总的列
        List<ApplyTemplateColCfgEntity> colCfgList =
                ApplyTemplateColCfgService.getInstance().getColCfgListByTemplateId(tempId);
        for (ApplyTemplateColCfgEntity colCfgEntity : colCfgList) {
            String aggregate = colCfgEntity.getAggregate();
            String colKey = colCfgEntity.getColkey();
            // Aggregate keys are kept in raw form without the 'f' prefix, matching the keys of
            // cols.
            if (ColCfgPropEnum.AGGREGATE.getValue().equals(aggregate)) {
                aggColumnKeys.add(colKey);
            }
        }
        // 获取所有非detail级别的维度组合
        List<Map<String, String>> noDetailDimMemRows = new ArrayList<>(16);
        // Parent nodes are the tree nodes with children, collected depth-first from the roots.
        filterNoDetailRows(rootRows, noDetailDimMemRows);
        // 获取olap数据库中的所有数据维度
        Map<String, Set<String>> dimMembers = new HashMap<>(16);
        BgApplyBillUtils instance = BgApplyBillUtils.getInstance();
        // 合并隐藏维度成员
        instance.mergeMap(hiddenDimMemMap, dimMembers);
        // 合并所有列的维度成员
        cols.values().forEach(value -> instance.mergeMap(value, dimMembers));
        // 初始化每个非detail行的汇总列数据为0
        // <维度组合，[<列，数据>]>
        Map<Map<String, String>, Map<String, BigDecimal>> rowAggColumnDataMap = new HashMap<>(16);
        // Each node starts at 0 for every aggregate column, so a node with no matching cell
        // contributes 0.
        noDetailDimMemRows.forEach(rowDimMemMap ->{
            Map<String, BigDecimal> aggColumnDataMap = new HashMap<>(aggColumnKeys.size());
            for (String aggColumnKey1 : aggColumnKeys) {
                aggColumnDataMap.put(aggColumnKey1, new BigDecimal(0));
            }
            rowAggColumnDataMap.put(rowDimMemMap, aggColumnDataMap);
            // 合并维度
            instance.mergeMap(rowDimMemMap, dimMembers);
        });
        // 从olap数据库查询数据
        List<BGCell> bgCells = OlapCommService.getInstance()
                .queryList(new QueryRequest(modelId, datasetId, dimMembers));
        // 遍历olap数据库查询出来的数据
        for (BGCell bgCell : bgCells) {
            Map<String, String> olapMemberMap = bgCell.getMemberMap();
            // A cell whose value does not convert to a decimal never matches and leaves the stored
            // value unchanged.
            BigDecimal olapValue = ConvertUtils.toDecimal(bgCell.getValue());
            // 遍历所有非detail级别的行
            for (Map.Entry<Map<String, String>, Map<String, BigDecimal>> rowEntry : rowAggColumnDataMap.entrySet()) {
                Map<String, String> rowDimMembers = rowEntry.getKey();
                Map<String, BigDecimal> rowDataMap = rowEntry.getValue();
                // 遍历所有需要累加的列
                for (Map.Entry<String, BigDecimal> entry : rowDataMap.entrySet()) {
                    // 获取需要累加的列的key
                    String aggColumnKey = entry.getKey();
                    // A column with no member map matches on the row's members alone.
                    Map<String, String> colDimMembers = cols.get(aggColumnKey);
                    Map<String, String> dimMemberMap = new HashMap<>(rowDimMembers);
                    // 合并需要累加的列的所有维度组合
                    if (CollectionUtils.isNotEmpty(colDimMembers)) {
                        dimMemberMap.putAll(colDimMembers);
                    }
                    if (olapValue != null && BgApplyBillUtils.getInstance().isSameDimMap(olapMemberMap, dimMemberMap)) {
                        rowDataMap.put(aggColumnKey, olapValue);
                    }
                }
            }
        }
        return rowAggColumnDataMap;
    }

    /**
     * Visits every node with children, top-down. It resets the node's totals to the sum of its
     * non-detail descendants' stored values, then adds the aggregated OLAP values, before doing
     * the same for its children.
     */
    private void replaceNoDetailData(List<StatisticRow> rootRows, Map<String, Map<String, String>> notDetailRowsCopy, Map<String, Map<String, String>> others, Map<Map<String, String>, Map<String, BigDecimal>> noDetailOlapData) {
        for (StatisticRow rootRow : rootRows) {
            List<StatisticRow> children = rootRow.getChildren();
            if (CollectionUtils.isNotEmpty(children)){
                // 合计子级中非detail行的数据替换父级数据
                sumSubNoDetailData(rootRow, notDetailRowsCopy, others);
                // 累加olap中查询的汇总数据
                Map<String, String> row = rootRow.getRows();
                // Nodes are looked up by their member map, the same key getNoDetailOlapData used.
                Map<String, BigDecimal> olapDataMap = noDetailOlapData.get(row);
                if (olapDataMap != null) {
                    Map<String, String> rootOthers = rootRow.getOthers();
                    for (Map.Entry<String, String> entry : rootOthers.entrySet()) {
                        String fKey = entry.getKey();
                        // Strips the 'f' prefix so the value key matches the raw aggregate column
                        // key.
                        String key = fKey.substring(1);
                        BigDecimal data = olapDataMap.get(key);
                        if (data != null) {
                            String value = entry.getValue();
                            if (StringUtils.isEmpty(value)) {
                                value = "0";
                            }
                            // An empty value counts as 0, so a blank total becomes the OLAP value
                            // itself.
                            BigDecimal newValue = data.add(new BigDecimal(value));
                            rootOthers.put(fKey, newValue.toString());
                        }
                    }
                }
                // 递归处理子级
                replaceNoDetailData(children, notDetailRowsCopy, others, noDetailOlapData);
            }
        }
    }

    /**
     * Replaces the parent's values with the sum of the stored values of the non-detail rows equal
     * to its descendant nodes that have children. Blank values stay blank, and every other value
     * is reset to "0" before summing. Rows whose stored values were removed while merging during
     * tree building find no values and contribute nothing.
     */
    private void sumSubNoDetailData(StatisticRow parentRow, Map<String, Map<String, String>> notDetailRowsCopy, Map<String, Map<String, String>> others) {
        List<Map<String, String>> subNoDetailRows = new ArrayList<>(16);
        getSubNoDetailRows(parentRow, subNoDetailRows);
        Map<String, String> newOthers = new HashMap<>(parentRow.getOthers().size());
        for (Map.Entry<String,String> entry : parentRow.getOthers().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // A blank stays blank so that columns with no value are not turned into zero.
            if (StringUtils.isEmpty(value)) {
                newOthers.put(key, value);
            } else {
                newOthers.put(key, "0");
            }
        }
        // 合计子级中所有的非detail字段的数据
        for (Map.Entry<String, Map<String, String>> notDetailRow : notDetailRowsCopy.entrySet()) {
            Map<String, String> dimMemMap = notDetailRow.getValue();
            String index = notDetailRow.getKey();
            Map<String, String> subDataMap = others.get(index);
            // Only non-detail rows equal to a descendant node of this parent count; the parent
            // itself is not among the collected nodes.
            if (subDataMap != null && subNoDetailRows.contains(dimMemMap)) {
                for (Map.Entry<String, String> entry : subDataMap.entrySet()) {
                    String key = entry.getKey();
                    String data = newOthers.get(key);
                    // A column blank or missing on the parent keeps its blank rather than taking
                    // the descendant's value.
                    if (StringUtils.isEmpty(data)){
                        newOthers.put(key, data);
                    } else {
                        String value = entry.getValue();
                        if (StringUtils.isEmpty(value)) {
                            value = "0";
                        }
                        BigDecimal newValue = new BigDecimal(data).add(new BigDecimal(value));
                        newOthers.put(key, newValue.toString());
                    }
                }
            }
        }
        // The whole map is swapped, so text values held before are now "0" unless they were blank.
        parentRow.setOthers(newOthers);
    }

    /**
     * Collects, depth-first, the member maps of all descendants that have children, excluding the
     * starting node.
     */
    private void getSubNoDetailRows(StatisticRow parentRow, List<Map<String, String>> subNoDetailRows) {
        List<StatisticRow> children = parentRow.getChildren();
        for (StatisticRow childRow : children) {
            List<StatisticRow> rows = childRow.getChildren();
            if (CollectionUtils.isNotEmpty(rows)) {
                subNoDetailRows.add(childRow.getRows());
            }
            getSubNoDetailRows(childRow, subNoDetailRows);
        }
    }

    /**
     * Collects, depth-first, the member maps of the given nodes and their descendants that have
     * children; leaves are skipped.
     */
    private void filterNoDetailRows(List<StatisticRow> rootRows, List<Map<String, String>> noDetailDimMemRows) {
        for (StatisticRow rootRow : rootRows) {
            List<StatisticRow> children = rootRow.getChildren();
            if (CollectionUtils.isNotEmpty(children)) {
                noDetailDimMemRows.add(rootRow.getRows());
                filterNoDetailRows(children, noDetailDimMemRows);
            }
        }
    }
}
