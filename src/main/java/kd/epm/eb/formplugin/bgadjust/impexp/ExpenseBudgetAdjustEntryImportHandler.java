/*
 * Customizes the import of adjust detail rows for one budget model. init reads the model id and
 * bill type from the params and works out which columns are required and which are hidden.
 * addBillColsInfo applies this to the column config by marking, retitling and removing columns,
 * and beforeBaseDataQuery adds model-based filters to base data lookups. beforeSaveData validates
 * each parsed row and drops any that fail. init must run first, because the other methods use the
 * modelId, billType, customDimMap and column lists it sets. Each row is checked in a fixed order
 * that stops at the first failure, logging one message per failed row.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;

import org.apache.poi.ss.usermodel.Workbook;

public class ExpenseBudgetAdjustEntryImportHandler extends AbstractBillImportHandler {
    /**
     * Key prefixes; any column whose key starts with one is removed in addBillColsInfo.
     */
    private List<String> detailHiddenColumns;
    private List<String> mustInputColumns;
    private Long modelId;
    private String billType;
    /**
     * The model's custom dimensions, keyed by entry field key. Each key also serves as a prefix
     * for base data column keys and names the row field read during validation.
     */
    private Map<String, Dimension> customDimMap;

    public void init(IFormView formview, Map<String, Object> params, String entityKey) {
        super.init(formview, params, entityKey);
        this.modelId = (Long)params.get("model");
        this.billType = (String)params.get("billtype");
        this.detailHiddenColumns = AdjustImpExpUtil.getDetailHiddenColumns();
        this.mustInputColumns = AdjustImpExpUtil.getMustInputColumns();
        // For bill type "1" the group number column is hidden; for any other type, addBillColsInfo
        // makes it required and retitles it.
        if ("1".equals(this.billType)) {
            this.detailHiddenColumns.add("groupnum");
        }

        this.customDimMap = AdjustImpExpUtil.getCustomDimsByModel(this.modelId);
        int maxCustomDimSize = this.customDimMap.size();

        // hide the custom dimension columns the model does not use
        for(int i = maxCustomDimSize + 1; i < 7; ++i) {
            // For example, with 2 custom dimensions i runs from 3 to 6, hiding customdim3 through
            // customdim6; with 6 or more, none are hidden.
            this.detailHiddenColumns.add("customdim" + i);
        }

    }

    public void addBillColsInfo(BillColGroup colConfig) {
        super.addBillColsInfo(colConfig);
        // Marks the whole entry group as required, in addition to the individual columns marked
        // below.
        colConfig.setMustInput(true);
        Map<String, ExcelCol> detailColumnMap = colConfig.getBaseCols();
        // An explicit iterator is used so hidden columns can be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, ExcelCol>> detailIterator = detailColumnMap.entrySet().iterator();

        while(detailIterator.hasNext()) {
            Map.Entry<String, ExcelCol> excelColEntry = detailIterator.next();
            String key = excelColEntry.getKey();
            ExcelCol excelCol = excelColEntry.getValue();
            if (this.mustInputColumns.contains(key)) {
                excelCol.setMustInput(true);
            }

            if ("groupnum".equals(key) && !"1".equals(this.billType)) {
                excelCol.setTitle(ResManager.loadKDString("调剂组号", "OverallBudgetAdjustImportPlugin_1", "epm-eb-formplugin", new Object[0]));
                excelCol.setMustInput(true);
            }

            for (Map.Entry<String, Dimension> customDimEntry : this.customDimMap.entrySet()) {
                String customDimKey = customDimEntry.getKey() + ".";
                Dimension customDim = customDimEntry.getValue();
                // A column matches when its key starts with the dimension key plus a dot, and it
                // takes the dimension's name as its title. The cast requires every such column to
                // be a BaseDataCol.
                if (key.startsWith(customDimKey)) {
                    BaseDataCol col = (BaseDataCol)excelCol;
                    col.setTitle(customDim.getName());
                    col.setCombineQ(false);
                }
            }

            // Removal comes after the retitling above, and the loop breaks after the first match
            // because the entry is already gone.
            for (String column : this.detailHiddenColumns) {
                if (key.startsWith(column)) {
                    detailIterator.remove();
                    break;
                }
            }
        }

    }

    public void beforeBaseDataQuery(List<QFilter> qFilterList, String baseDataKey, String colKey) {
        super.beforeBaseDataQuery(qFilterList, baseDataKey, colKey);
        // The model id is passed to both helpers, which add to the filter list after the base
        // class's own filters.
        AdjustImpExpUtil.setBaseDataQuery(qFilterList, baseDataKey, this.modelId);
        AdjustImpExpUtil.setEBQueryFilter(qFilterList, baseDataKey, colKey, this.modelId);
    }

    public void beforeSaveData(Map<Integer, DynamicObject> billObjs, Workbook sheets, Map<String, Object> args) {
        super.beforeSaveData(billObjs, sheets, args);
        this.checkBillDetailColumn(billObjs);
    }

    private void checkBillDetailColumn(Map<Integer, DynamicObject> billMap) {
        Set<Integer> errorBillSeqs = new HashSet<>(billMap.size());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.modelId);

        for (Map.Entry<Integer, DynamicObject> billEntry : billMap.entrySet()) {
            Integer billSeq = billEntry.getKey();
            DynamicObject billDetail = billEntry.getValue();
            BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
            // toPlainString avoids exponent notation before counting digits. For example,
            // 12345678901234.5 gives "12345678901234", which has 14 characters and is rejected;
            // the minus sign also counts, so -1234567890123 is rejected too.
            String intStr = adjustData.toPlainString().split("\\.")[0];
            if (intStr.length() > 13) {
                errorBillSeqs.add(billSeq);
                this.addErrorLog(billDetail, ResManager.loadKDString("调整金额整数部分不能超过13位", "OverallBudgetAdjustImportPlugin_23", "epm-eb-formplugin", new Object[0]));
            } else if (adjustData.scale() > 2) {
                errorBillSeqs.add(billSeq);
                this.addErrorLog(billDetail, ResManager.loadKDString("调整金额只能保留2位小数", "OverallBudgetAdjustImportPlugin_16", "epm-eb-formplugin", new Object[0]));
            } else {
                String groupNum = billDetail.getString("groupnum");
                if (groupNum.length() > 10) {
                    errorBillSeqs.add(billSeq);
                    this.addErrorLog(billDetail, ResManager.loadKDString("调剂组号最大长度为10", "OverallBudgetAdjustImportPlugin_24", "epm-eb-formplugin", new Object[0]));
                } else {
                    // Removing every run of ASCII letters and digits leaves only the other
                    // characters. For example, "A1-2" leaves "-" and fails, while "AB12" leaves ""
                    // and passes.
                    groupNum = groupNum.replaceAll("[a-zA-Z0-9]+", "");
                    if (StringUtils.isNotEmpty(groupNum)) {
                        errorBillSeqs.add(billSeq);
                        this.addErrorLog(billDetail, ResManager.loadKDString("调剂组号只能包含数值和字母", "BaseEbAdjustBillEditPlugin_5", "epm-eb-formplugin", new Object[0]));
                    } else {
                        // The leaf check runs only when every custom dimension of the model is
                        // filled in on the row.
                        boolean isEmpty = this.isRowCustomDimEmpty(billDetail, billSeq, errorBillSeqs);
                        if (!isEmpty) {
                            this.checkMemberIsLeaf(billDetail, billSeq, errorBillSeqs, modelCacheHelper);
                        }
                    }
                }
            }
        }

        // Failing rows are removed after the loop rather than during the entrySet iteration, so
        // they never reach the save step.
        errorBillSeqs.forEach(billMap::remove);
    }

    /**
     * Members are looked up by number in the model cache. Entity is checked first, then account,
     * then the custom dimensions in map order, and only the first non-leaf member found is logged.
     */
    private void checkMemberIsLeaf(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqSet, IModelCacheHelper modelCacheHelper) {
        String entityNumber = billDetail.getString("entity.number");
        String accountNumber = billDetail.getString("account.number");
        Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityNumber);
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountNumber);
        if (!entityMember.isLeaf()) {
            errorBillSeqSet.add(billSeq);
            this.addErrorLog(billDetail, ResManager.loadResFormat("组织的成员编码【%1】为非明细节点", "OverallBudgetAdjustImportPlugin_9", "epm-eb-formplugin", new Object[]{entityNumber}));
        } else if (!accountMember.isLeaf()) {
            errorBillSeqSet.add(billSeq);
            this.addErrorLog(billDetail, ResManager.loadResFormat("科目的成员编码【%1】为非明细节点", "OverallBudgetAdjustImportPlugin_10", "epm-eb-formplugin", new Object[]{accountNumber}));
        } else {
            for (Map.Entry<String, Dimension> customDimEntry : this.customDimMap.entrySet()) {
                String customDimKey = customDimEntry.getKey();
                Dimension customDimension = customDimEntry.getValue();
                DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
                String customDimNumber = customDimObj.getString("number");
                Member member = modelCacheHelper.getMember(customDimension.getNumber(), customDimNumber);
                if (!member.isLeaf()) {
                    errorBillSeqSet.add(billSeq);
                    this.addErrorLog(billDetail, ResManager.loadResFormat("%1的成员编码【%2】为非明细节点", "OverallBudgetAdjustImportPlugin_12", "epm-eb-formplugin", new Object[]{customDimension.getName(), customDimNumber}));
                    break;
                }
            }

        }
    }

    /**
     * Stops at the first custom dimension with no value, logs it by dimension name and marks the
     * row as failing; returns true in that case.
     */
    private boolean isRowCustomDimEmpty(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqSet) {
        boolean isEmpty = false;

        for (Map.Entry<String, Dimension> customDimEntry : this.customDimMap.entrySet()) {
            String customDimKey = customDimEntry.getKey();
            Dimension customDim = customDimEntry.getValue();
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            if (customDimObj == null) {
                errorBillSeqSet.add(billSeq);
                this.addErrorLog(billDetail, ResManager.loadResFormat("%1.编码为空", "OverallBudgetAdjustImportPlugin_13", "epm-eb-formplugin", new Object[]{customDim.getName()}));
                isEmpty = true;
                break;
            }
        }

        return isEmpty;
    }
}
