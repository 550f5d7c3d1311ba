package kd.epm.eb.formplugin.bgadjust;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.model.DynamicInfoCollection;

/**
 * 调剂单（单据类型 2）录入分录的校验：调整单的金额校验，且调增与调减合计为 0
 */
public class CheckAdjust {

    private CheckAdjust() {
    }

    public static boolean IsAdjust(IDataModel dataModel, DynamicInfoCollection customDims, IFormView view,
            String itemClickBar, String formType) {
        if (!CheckAdjustment.IsAdjustment(dataModel, customDims, view, itemClickBar, formType)) {
            return false;
        }
        int periodCount = ((DynamicObjectCollection) dataModel.getValue("multperiod")).size();
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : dataModel.getEntryEntity("entryentity")) {
            for (int i = 1; i <= periodCount; i++) {
                sum = sum.add(CheckAdjustment.amount(row, "adjadjustdata" + i));
            }
        }
        if (sum.signum() != 0) {
            view.showTipNotification(ResManager.loadKDString("调剂的调增与调减金额合计须为0。", "BaseEbAdjustBillEditPlugin_10",
                    "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
}
