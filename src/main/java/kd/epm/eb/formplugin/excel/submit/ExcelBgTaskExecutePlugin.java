/*
 * Handles budget task submissions that come from Excel rather than from a form. The spread
 * container, submit params and open-report params are passed in through the constructor, and the
 * overridden hooks use them to build report processing and commit commands. getTaskIds turns the
 * submitted report list into filters on parent task-list ids and sub-task numbers, then loads the
 * matching eb_task ids. itemClick writes sourceFrom=excel into the page cache before calling the
 * parent, then handles "orgcommit" itself. Afterwards it copies any isexcelkip flag set during the
 * click into the container's operate maps, so the Excel caller can read it.
 */
package kd.epm.eb.formplugin.excel.submit;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.excel.report.ExcelDynamicReportProcess;
import kd.epm.eb.formplugin.excel.report.ExcelFixReportProcess;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * excel报表任务执行插件
 */
public class ExcelBgTaskExecutePlugin extends BgTaskExecutePlugin {

    /**
     * Supplied by the constructor; the container is also the place where results for the Excel
     * caller are written, such as the isexcelkip flag and the org commit audit name.
     */
    private ExcelSpreadContainer spreadContainer;
    private ExcelReportSubMitParams reportSubmitParams;
    private ExcelOpenReportParams openReportParams;

    private final static Log log = LogFactory.getLog(ExcelBgTaskExecutePlugin.class);


    public ExcelReportSubMitParams getReportSubmitParams() {
        return reportSubmitParams;
    }

    public void setReportSubmitParams(ExcelReportSubMitParams reportSubmitParams) {
        this.reportSubmitParams = reportSubmitParams;
    }

    public ExcelBgTaskExecutePlugin(ExcelSpreadContainer spreadContainer, ExcelReportSubMitParams reportSubmitParams, ExcelOpenReportParams openReportParams) {
        super();
        this.spreadContainer = spreadContainer;
        this.reportSubmitParams = reportSubmitParams;
        this.openReportParams = openReportParams;
    }

    @Override
    public ITemplateModel getTemplateModel() {
        ITemplateModel templateModel = super.getTemplateModel();
        // The model id is set to null when no open-report params were given; otherwise it comes
        // from the open params' base info, so the Excel request decides which model is used.
        templateModel.setModelId(openReportParams == null ? null : Long.valueOf(openReportParams.getBaseInfo().getModelId()));
        return templateModel;
    }

    @Override
    public AbstractReportPlugin getReportProcessPlugin() {
        // The process plugin is created once and then reused. The report type is read from the
        // current_rpt_type cache key, and a type that is neither DYNAMIC nor EBFIX leaves the
        // plugin null, so the method returns null.
        if (abstractReportPlugin == null) {
            String rpt_type = null;
            if ((rpt_type = getPageCache().get("current_rpt_type")) == null)
                return null;
            // 根据类型加载
            if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(rpt_type))
                abstractReportPlugin = new ExcelDynamicReportProcess(openReportParams, spreadContainer);
            else if (BgTemplateTypeEnum.EBFIX.getNumber().equals(rpt_type))
                abstractReportPlugin = new ExcelFixReportProcess(openReportParams, spreadContainer);
        }
        if (abstractReportPlugin == null)
            return null;
        // sourceFrom=excel is written on every call, including when the plugin already existed, so
        // the process plugin's cache always carries the Excel marker.
        abstractReportPlugin.getPageCache().put("sourceFrom", "excel");
        return abstractReportPlugin;
    }

    /**
     * Empty override, so the parent's tree-node click handling does not run here.
     */
    @Override
    public void fireCurrTreeNodeClick() {

    }


    @Override
    protected void showExamineReportListPanel(boolean isShowExamineReportListPanel) {

    }

    @Override
    protected void afterCancelCommit() {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Every closed callback shows the same submit-success notice, whatever action closed the
        // child view.
        getView().showSuccessNotification(ResManager.loadKDString("提交成功", "BgApplySplitBillPlugin_6", "epm-eb-formplugin"));
    }


    @Override
    protected Set<Long> getTaskIds() {
        // Collected eb_task ids; the set stays empty when there are no submit params, no report
        // list, or neither filter could be built.
        Set<Long> returns = new HashSet<>(16);
        Set<Long> taskListIds = new HashSet<>(16);
        Set<String> subTaskNumbers = new HashSet<>(16);

        if (reportSubmitParams != null) {
            List<ExcelReportList> reportLists = reportSubmitParams.getExcelReportLists();
            if (reportLists != null) {

                // Each report's parent id is taken as a task-list id; sub-task numbers are only
                // collected when present.
                reportLists.forEach(e -> taskListIds.add(e.getBaseInfo().getParentId()));
                reportLists.forEach(e -> {
                            if (e.getBaseInfo().getSubTaskNumber() != null) {
                                subTaskNumbers.add(e.getBaseInfo().getSubTaskNumber());
                            }
                        }
                );
            }
            log.info("submitReport_ExcelsubTask_number:" + JSON.toJSONString(subTaskNumbers));
            QFBuilder qfBuilder = new QFBuilder();

            if (taskListIds != null && taskListIds.size() > 0) {
                qfBuilder.add(new QFilter("tasklist.id", "in", taskListIds));
            }
            if (subTaskNumbers != null && subTaskNumbers.size() > 0) {
                qfBuilder.add(new QFilter("number", "in", subTaskNumbers));
            }

            // Filters are added only for non-empty sets, so an empty report list triggers no query
            // at all. For example, two reports under task list 10 with sub-task numbers A and B
            // give tasklist.id in {10} plus number in {A, B}.
            if (qfBuilder.size() > 0) {
                Map<Object, DynamicObject> tasks = BusinessDataServiceHelper.loadFromCache("eb_task", "id", qfBuilder.toArray());
                tasks.values().forEach(obj -> returns.add(obj.getLong("id")));
            }
        }
        log.info("submitReport_ExcelsubTask:" + JSON.toJSONString(returns));
        return returns;
    }

    @Override
    protected ExcelCommitCommandBGMTask getCommitPlugin(String key) {
        // The key is ignored; every commit uses the Excel command built from the stored submit
        // params.
        return new ExcelCommitCommandBGMTask(reportSubmitParams);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Cleared before delegating, so a flag left over from an earlier click is not copied into
        // the container at the end.
        getPageCache().remove("isexcelkip");
        getPageCache().put("sourceFrom", "excel");

        super.itemClick(evt);

        switch (evt.getItemKey()) {
            case "orgcommit":
                // 企业提交
                if (orgCommitCheck()) {
                    // 获取企业提交人意见
                    ExcelReportSubMitCommon.getOrgCommitAuditName(getModelId(), spreadContainer);
                    // The org commit runs only when no selected task is closed. The audit name is
                    // loaded into the container before the command executes.
                    new ExcelCommitCommandBGMTaskOrg(reportSubmitParams).execute(this);
                }
                break;
            default:
                break;
        }

        // Only the value "1" is forwarded to the container's operate maps.
        if ("1".equals(getPageCache().get("isexcelkip"))) {
            spreadContainer.getOperateMaps().put("isexcelkip", getPageCache().get("isexcelkip"));
        }
    }

    /**
     * Returns false and shows an error naming the closed tasks when the helper reports any. It
     * calls getTaskIds, which queries eb_task again.
     */
    private boolean orgCommitCheck() {
        String closeTaskNameStr = BgTaskExecuteHelper.isTaskClosed(getTaskIds());
        if (StringUtils.isNotEmpty(closeTaskNameStr)) {
            getView().showErrorNotification(ResManager.loadResFormat("任务【%1】已禁用，无法进行此操作。", "SaveCommand_2", "epm-eb-formplugin", closeTaskNameStr));
            return false;
        }
        return true;
    }

}
