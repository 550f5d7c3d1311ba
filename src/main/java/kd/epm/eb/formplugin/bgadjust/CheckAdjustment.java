package kd.epm.eb.formplugin.bgadjust;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.model.DynamicInfoCollection;

/**
 * 调整单（单据类型 1）录入分录的金额校验：每行每个期间调整后的数不小于 0，调减不超过预算余额（显示余额时），
 * 调整金额不全为 0
 */
public class CheckAdjustment {

    private CheckAdjustment() {
    }

    public static boolean IsAdjustment(IDataModel dataModel, DynamicInfoCollection customDims, IFormView view,
            String itemClickBar, String formType) {
        DynamicObjectCollection rows = dataModel.getEntryEntity("entryentity");
        DynamicObjectCollection periods = (DynamicObjectCollection) dataModel.getValue("multperiod");
        if (rows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请填写调整分录。", "BaseEbAdjustBillEditPlugin_6",
                    "epm-eb-formplugin", new Object[0]));
            return false;
        }
        boolean showBalance = Boolean.parseBoolean(view.getPageCache().get("isShowBudgetBalance"));
        boolean allZero = true;
        for (DynamicObject row : rows) {
            for (int i = 1; i <= periods.size(); i++) {
                BigDecimal adjust = amount(row, "adjadjustdata" + i);
                allZero &= adjust.signum() == 0;
                String period = periods.get(i - 1).getString("fbasedataid.name");
                if (amount(row, "adjbudgetdata" + i).add(adjust).signum() < 0) {
                    view.showTipNotification(ResManager.loadResFormat("第%1行%2调整后的预算数不能小于0。",
                            "BaseEbAdjustBillEditPlugin_7", "epm-eb-formplugin", row.getInt("seq"), period));
                    return false;
                }
                if (showBalance && adjust.negate().compareTo(amount(row, "adjbudgetbalance" + i)) > 0) {
                    view.showTipNotification(ResManager.loadResFormat("第%1行%2调减金额超过预算余额。",
                            "BaseEbAdjustBillEditPlugin_8", "epm-eb-formplugin", row.getInt("seq"), period));
                    return false;
                }
            }
        }
        if (allZero) {
            view.showTipNotification(ResManager.loadKDString("调整金额不能全为0。", "BaseEbAdjustBillEditPlugin_9",
                    "epm-eb-formplugin", new Object[0]));
        }
        return !allZero;
    }

    static BigDecimal amount(DynamicObject row, String key) {
        BigDecimal value = row.getBigDecimal(key);
        return value == null ? BigDecimal.ZERO : value;
    }
}
