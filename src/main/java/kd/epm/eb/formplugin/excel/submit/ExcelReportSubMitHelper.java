package kd.epm.eb.formplugin.excel.submit;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.approveBill.CommitCommandUtil;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelDimRangeUserInfo;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

/**
 * excel报表提交审批：所选报表的组织、期间、数据类型、版本下的报表进入审批中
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

    /** 提交：控制上级组织提交时，下级组织的报表须先审核通过 */
    public LinkedHashMap<String, Object> doSubMit(ApproveBillSubMitInfo rptinfo) {
        ExcelSpreadContainer spreadContainer = new ExcelSpreadContainer();
        ApproveBillSubMitDim dims = rptinfo.getSubmitDims();
        if (ControlParamsSettingUtil.forbidCommitParent(dims.getModelId())) {
            String commitMsg = CommitCommandUtil.checkChildrenApproveBill(rptinfo);
            if (StringUtils.isNotEmpty(commitMsg)) {
                Map<String, Object> msgMap = new HashMap<>(2);
                msgMap.put("title", ResManager.loadKDString("下级组织的报表未审核通过，提交上级组织审批的报表数据仍可能发生变动，提交失败。",
                        "DimRangeSelect_3", "epm-eb-formplugin"));
                msgMap.put("value", commitMsg);
                spreadContainer.getOperateMaps().put(ExcelApiCommon.KEY_MESSAGE, msgMap);
                return spreadContainer.getOperateMaps();
            }
        }
        ReportProcessAggService.getInstance().updateReportProcessStatus(new UpdateRptProcessStatusRequest(dims.getModelId(),
                dims.getViewId(), dims.getTempIds(), dims.getOrgId(), dims.getYearPeriodId(), dims.getDataTypeId(),
                dims.getVersionId(), 0L, BgTaskStateEnum.UNDERWAY));
        spreadContainer.getOperateMaps().put(ExcelApiCommon.KEY_SUC, ResManager.loadKDString("提交成功", "BgApplySplitBillPlugin_6", "epm-eb-formplugin"));
        return spreadContainer.getOperateMaps();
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
