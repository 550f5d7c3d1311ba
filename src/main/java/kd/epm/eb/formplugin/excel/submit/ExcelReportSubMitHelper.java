package kd.epm.eb.formplugin.excel.submit;

import java.util.LinkedHashMap;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelDimRangeUserInfo;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

/**
 * excel报表提交审批：所选报表按其组织、期间、数据类型、版本生成审批单，报表进入审批中
 */
public class ExcelReportSubMitHelper {

    /**
     * 工具栏的提交、撤回、企业提交（btnName）：由任务执行（报表为任务时）或报表编制列表的 excel 插件处理所选报表；
     * 提交时返回提交信息（rptinfo），插件确认维度后以其调用 doSubMit
     */
    public LinkedHashMap<String, Object> doOperate(ExcelReportSubMitParams reportSubmitParams, ExcelOpenReportParams openReportParams) {
        ExcelSpreadContainer spreadContainer = new ExcelSpreadContainer();
        ExcelReportList.ExcelReportBaseInfo base = openReportParams.getBaseInfo();
        boolean task = ProcessTypeEnum.TASK.getNumber().equals(base.getProcessType());
        AbstractFormPlugin plugin = task ? new ExcelBgTaskExecutePlugin(spreadContainer, reportSubmitParams, openReportParams)
                : new ExcelReportPreparationListPlugin(spreadContainer, reportSubmitParams, openReportParams);
        IFormView view = ExcelReportSubMitCommon.iniFormView(openReportParams.getPageCacheId(),
                task ? "eb_taskexecute" : "eb_reportpreparationlist", spreadContainer);
        plugin.setView(view);
        IPageCache pageCache = view.getPageCache();
        pageCache.put("KEY_MODEL_ID", String.valueOf(base.getModelId()));
        pageCache.put("current_rpt_type", base.getReportType());
        pageCache.put("current_template", String.valueOf(base.getTemplateId()));
        pageCache.put("current_org", String.valueOf(base.getOrgId()));
        pageCache.put("CURRENT_ORG_VIEW", String.valueOf(base.getOrgViewId()));
        pageCache.put("current_processid", String.valueOf(base.getTaskProcessId()));
        plugin.itemClick(new ItemClickEvent(view, reportSubmitParams.getBtnName(), reportSubmitParams.getBtnName()));
        String rptInfo = pageCache.get("rptinfo");
        if (rptInfo != null) {
            spreadContainer.getOperateMaps().put("rptinfo", ObjectSerialUtil.deSerializedBytes(rptInfo));
        }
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
