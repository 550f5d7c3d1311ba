package kd.epm.eb.formplugin.excel.submit;

import java.util.Collections;
import java.util.LinkedHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelDimRangeUserInfo;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

/**
 * excel报表提交审批：所选报表按其组织、期间、数据类型、版本生成审批单，报表进入审批中
 */
public class ExcelReportSubMitHelper {

    /** 工具栏的提交（btnName）：逐个提交所选报表，提示写入容器 */
    public LinkedHashMap<String, Object> doOperate(ExcelReportSubMitParams reportSubmitParams, ExcelOpenReportParams openReportParams) {
        ExcelSpreadContainer spreadContainer = new ExcelSpreadContainer();
        if (reportSubmitParams.getExcelReportLists() == null || reportSubmitParams.getExcelReportLists().isEmpty()) {
            spreadContainer.getOperateMaps().put(ExcelApiCommon.KEY_ERROR,
                    ResManager.loadKDString("请选择要提交的报表。", "ExcelReportSubMitHelper_0", "epm-eb-formplugin"));
            return spreadContainer.getOperateMaps();
        }
        for (ExcelReportList report : reportSubmitParams.getExcelReportLists()) {
            ExcelReportList.ExcelReportBaseInfo base = report.getBaseInfo();
            ApproveBillSubMitDim dims = new ApproveBillSubMitDim();
            dims.setModelId(base.getModelId());
            dims.setViewId(base.getOrgViewId());
            dims.setOrgId(base.getOrgId());
            dims.setYearPeriodId(base.getYearId());
            dims.setDataTypeId(base.getDataTypeId());
            dims.setVersionId(base.getVersionId());
            dims.setTempIds(Collections.singleton(base.getTemplateId()));
            ApproveBillSubMitInfo info = new ApproveBillSubMitInfo();
            info.setSubmitDims(dims);
            LinkedHashMap<String, Object> ops = doSubMit(info);
            if (ops.containsKey(ExcelApiCommon.KEY_MESSAGE)) {
                return ops;
            }
        }
        spreadContainer.getOperateMaps().put(ExcelApiCommon.KEY_SUC, ResManager.loadKDString("提交成功", "BgApplySplitBillPlugin_6", "epm-eb-formplugin"));
        return spreadContainer.getOperateMaps();
    }

    /** 提交：由报表提交维度选择界面生成审批单 */
    public LinkedHashMap<String, Object> doSubMit(ApproveBillSubMitInfo rptinfo) {
        return new ExcelDimRangeSelect().doSubMit(rptinfo).getOperateMaps();
    }

    /** 提交人：当前用户；withName 时带上名称与编码 */
    public ExcelDimRangeUserInfo getSubmitUserInfo(IFormView view, boolean withName) {
        ExcelDimRangeUserInfo info = new ExcelDimRangeUserInfo();
        info.setUserId(UserUtils.getUserId());
        if (withName) {
            info.setUserName(UserUtils.getUserName());
            info.setUserNumber(UserUtils.getUserInfo(UserUtils.getUserId()).getNumber());
        }
        return info;
    }
}
