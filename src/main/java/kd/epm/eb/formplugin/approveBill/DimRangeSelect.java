package kd.epm.eb.formplugin.approveBill;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 报表提交维度选择界面（bgm_dimrangeselect）：确定后按提交信息（参数 rptinfo）生成提交状态的审批单（eb_approvebill），
 * 单据上的报表进入审批中。
 */
public class DimRangeSelect extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        ApproveBillSubMitInfo rptInfo = getApproveBill();
        DynamicObject org = BusinessDataServiceHelper.loadSingle(rptInfo.getSubmitDims().getOrgId(), "epm_entitymembertree");
        getModel().setValue("org", org == null ? null : org.getString("name"));
    }

    @Override
    public void click(EventObject evt) {
        if (BTN_OK.equals(((kd.bos.form.control.Control) evt.getSource()).getKey())) {
            submitBill();
            getView().close();
        }
    }

    protected ApproveBillSubMitInfo getApproveBill() {
        return (ApproveBillSubMitInfo) ObjectSerialUtil.deSerializedBytes((String) getView().getFormShowParameter().getCustomParam("rptinfo"));
    }

    /** 生成审批单并把其上报表置为审批中 */
    protected void submitBill() {
        ApproveBillSubMitInfo rptInfo = getApproveBill();
        addBailOrg(rptInfo);
        OperateOption op = OperateOption.create();
        addApproveDesc(op);
        ApproveBillSubMitDim dims = rptInfo.getSubmitDims();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("eb_approvebill");
        bill.set("model", dims.getModelId());
        bill.set("billno", "AB-" + dims.getOrgId() + "-" + System.currentTimeMillis());
        bill.set("billstatus", ApproveBillStatus.SUBMIT.getNumber());
        bill.set("eborgid", BusinessDataServiceHelper.loadSingle(dims.getOrgId(), "epm_entitymembertree"));
        bill.set("dim_period", dims.getYearPeriodId());
        bill.set("dim_datatype", dims.getDataTypeId());
        bill.set("dim_version", dims.getVersionId());
        bill.set("description", op.getVariableValue("approvedesc", ""));
        bill.set("creator", UserUtils.getUserId());
        bill.set("createtime", new Date());
        for (Long tempId : dims.getTempIds()) {
            bill.getDynamicObjectCollection("entryentity").addNew().set("tempid", BusinessDataServiceHelper.loadSingle(tempId, "eb_templateentity"));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        ReportProcessAggService.getInstance().updateReportProcessStatus(new UpdateRptProcessStatusRequest(dims.getModelId(),
                dims.getViewId(), dims.getTempIds(), dims.getOrgId(), dims.getYearPeriodId(), dims.getDataTypeId(),
                dims.getVersionId(), bill.getLong("id"), BgTaskStateEnum.UNDERWAY));
        getView().showSuccessNotification(ResManager.loadKDString("提交成功", "BgApplySplitBillPlugin_6", "epm-eb-formplugin"));
    }

    /** 审批说明：界面上填写的说明 */
    protected void addApproveDesc(OperateOption op) {
        Object desc = getModel().getValue("description");
        op.setVariableValue("approvedesc", desc == null ? "" : String.valueOf(desc));
    }

    /** 兜底组织：提交信息没有组织时取组织视图的根组织 */
    protected void addBailOrg(ApproveBillSubMitInfo rptInfo) {
        ApproveBillSubMitDim dims = rptInfo.getSubmitDims();
        if (dims.getOrgId() == null || dims.getOrgId() == 0L) {
            DynamicObject root = BusinessDataServiceHelper.loadSingle("epm_entitymembertree", "id",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", dims.getModelId()),
                            new kd.bos.orm.query.QFilter("parent", "=", 0L)});
            dims.setOrgId(root == null ? 0L : root.getLong("id"));
        }
    }
}
