package kd.epm.eb.business.adjust;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.bgadjust.impexp.AdjustImpExpUtil;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 调整单界面数据转为取数用的 AdjustBill
 */
public class AdjustBillConvertor {

    private AdjustBillConvertor() {
    }

    /**
     * 录入分录（entryentity，每个期间一组列）：所给行在所给期间列（表头期间的下标）上的维度组合
     */
    public static AdjustBill dataModel2AdjustBill(IDataModel dataModel, Set<Integer> rows, Set<Integer> periodColumns) {
        DynamicObjectCollection periods = (DynamicObjectCollection) dataModel.getValue("multperiod");
        Long modelId = getModelId(dataModel);
        AdjustBill bill = new AdjustBill(modelId);
        Map<String, String> headMembers = getHeadMembers(dataModel, modelId);
        Map<String, Dimension> customDims = AdjustImpExpUtil.getCustomDimsByModel(modelId);
        for (Integer row : rows) {
            DynamicObject rowObj = dataModel.getEntryRowEntity("entryentity", row);
            for (Integer column : periodColumns) {
                Map<String, String> members = getMembers(headMembers, customDims, rowObj, "adj");
                members.put(SysDimensionEnum.Period.getNumber(), periods.get(column).getString("fbasedataid.number"));
                bill.addRow(row, members);
            }
        }
        return bill;
    }

    /**
     * 调整明细分录（adjdetailentity，每行一个期间）：所给行的维度组合
     */
    public static AdjustBill dataModel2AdjustBill(IDataModel dataModel, Set<Integer> rows) {
        Long modelId = getModelId(dataModel);
        AdjustBill bill = new AdjustBill(modelId);
        Map<String, String> headMembers = getHeadMembers(dataModel, modelId);
        Map<String, Dimension> customDims = AdjustImpExpUtil.getCustomDimsByModel(modelId);
        for (Integer row : rows) {
            DynamicObject rowObj = dataModel.getEntryRowEntity("adjdetailentity", row);
            Map<String, String> members = getMembers(headMembers, customDims, rowObj, "");
            members.put(SysDimensionEnum.Period.getNumber(), rowObj.getString("period.number"));
            bill.addRow(row, members);
        }
        return bill;
    }

    private static Long getModelId(IDataModel dataModel) {
        return ((DynamicObject) dataModel.getValue("model")).getLong("id");
    }

    /** 表头的年度、数据类型、变动类型、版本、币种、参数指定的审计线索：一张单据的各行共用，只取一次 */
    private static Map<String, String> getHeadMembers(IDataModel dataModel, Long modelId) {
        Map<String, String> members = new HashMap<>(16);
        members.put(SysDimensionEnum.Year.getNumber(), number(dataModel.getValue("year")));
        members.put(SysDimensionEnum.DataType.getNumber(), number(dataModel.getValue("datatype")));
        members.put(SysDimensionEnum.ChangeType.getNumber(), number(dataModel.getValue("changetype")));
        members.put(SysDimensionEnum.Version.getNumber(), number(dataModel.getValue("version")));
        members.put(SysDimensionEnum.Currency.getNumber(), number(dataModel.getValue("currency")));
        members.put(SysDimensionEnum.AuditTrail.getNumber(), ControlParamsSettingUtil.getAuditTrailShow(modelId,
                AdjustUtil.getFormType(dataModel), ModelUtil.isEbOrBgModel(modelId)));
        return members;
    }

    /** 表头的成员，及行上的组织、科目、自定义维度 */
    private static Map<String, String> getMembers(Map<String, String> headMembers, Map<String, Dimension> customDims,
            DynamicObject rowObj, String prefix) {
        Map<String, String> members = new HashMap<>(headMembers);
        members.put(SysDimensionEnum.Entity.getNumber(), rowObj.getString(prefix + "entity.number"));
        members.put(SysDimensionEnum.Account.getNumber(), rowObj.getString(prefix + "account.number"));
        for (Map.Entry<String, Dimension> customDim : customDims.entrySet()) {
            String member = rowObj.getString(prefix + customDim.getKey() + ".number");
            if (member != null) {
                members.put(customDim.getValue().getNumber(), member);
            }
        }
        return members;
    }

    private static String number(Object member) {
        return ((DynamicObject) member).getString("number");
    }
}
