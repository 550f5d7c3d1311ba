package kd.epm.eb.business.applybill.util;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ShowType;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;

/**
 * 预算申报单（eb_bgapplybill）页面的打开
 */
public class BgApplyBillHelper {

    private static final BgApplyBillHelper INSTANCE = new BgApplyBillHelper();

    public static BgApplyBillHelper getInstance() {
        return INSTANCE;
    }

    /** 以审批方式打开申报单：审批信息（applyAuditParam）与单据类型（bill_type）作页面参数；inTab 时在主页签打开，否则嵌在当前页 */
    public BaseShowParameter openAuditForm(CentralAppShowInfo showInfo, String billType, boolean inTab) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("eb_bgapplybill");
        parameter.setCustomParam("applyAuditParam", SerializationUtils.toJsonString(showInfo));
        parameter.setCustomParam("bill_type", billType);
        parameter.getOpenStyle().setShowType(inTab ? ShowType.MainNewTabPage : ShowType.InContainer);
        return parameter;
    }
}
