/*
 * Takes the user from a finished scheduled job's detail page to the page the job was started from
 * and shows the forecast sidebar in it. click reads the job's params, opens the owning app, then
 * checks whether the page named by pageId is already open in the main view. If it is not, it opens
 * either the analysis canvas design tab or a report/task page. Either way openPredictPage
 * activates the page and embeds the eb_predict_sidebar form into its "predictpanel" container.
 * Each target page's cache holds a "predictShow" flag, so the sidebar is embedded only once per
 * page, and a "pagePool" JSON map that records the sidebar's page id.
 */
package kd.epm.eb.formplugin.forecast.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.pojo.TemplatePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.forecast.util.ShowFormUtil;
import kd.epm.eb.formplugin.utils.ReportOpenUtil;

/**
 * 报表执行时，详情页面的按钮切换到报表页面中
 */
public class PredictTaskClick extends AbstractTaskClick {


    @Override
    public void click(ClickEventArgs e) {
        // The base click handling runs first; an unfinished task then returns before any params
        // are read or any page is opened.
        super.click(e);

        TaskInfo taskInfo = queryTask();
        IFormView mainView = getMainView();
        JobInfo jobInfo = this.getJobFormInfo().getJobInfo();
        if(!taskInfo.isTaskEnd()){
            //没有结束的任务，不需要进行按钮展示
            return ;
        }

        String appId=jobInfo.getAppId();
        Map<String, Object> params = jobInfo.getParams();
        String formId = (String) params.get("formId");
        // For canvas design the canvas id is also stored under "id" in the params map, and that
        // same map is later handed to the sidebar as its custom params.
        if("eb_analysiscanvas_design".equals(formId)){
            Long pkId=IDUtils.toLong(params.get("canvasId"));
            params.put("id",pkId);
        }


        // 打开应用
        ShowFormUtil.openApp(appId, mainView);
        String pageId = (String) params.get("pageId");

        // openApp returns false, after showing a tip, when the app's home page is not configured
        // or no longer exists; nothing else is opened then.
        if (!ShowFormUtil.openApp(appId, mainView)){
            return;
        }

        // Only the canvas form and the three report or task form ids lead to a page; any other
        // formId stops after the app is opened.
        if("eb_analysiscanvas_design".equals(formId)){
            if(!ShowFormUtil.openPageExisted( pageId,  mainView)){
                //未打开沙盘设计
                openAnalysisCanvasDesignPage(appId,formId,pageId,params,mainView);
            }else{
                //已打开则
                openPredictPage(pageId,formId,params,mainView);
            }
        }else if("bgm_rptpreparation".equals(formId) || "eb_executetask".equals(formId)
                || "eb_rptpreparation_nbg".equals(formId) ){
            //打开报表
            if(! ShowFormUtil.openPageExisted( pageId,  mainView)){
                // Here the sidebar is attached to the page id returned by ReportOpenUtil, not to
                // the job's pageId.
                openRptOrTaskPage(appId,formId,params,mainView);
            }else{
                //已打开则
                openPredictPage(pageId,formId,params,mainView);
            }

        }


    }


    /**
     * Opens the canvas design form as a new main tab under the job's pageId, captioned with the
     * loaded canvas name and given the canvas id as "id", then attaches the sidebar to that same
     * page id.
     */
    private void openAnalysisCanvasDesignPage(String appId,String formId,String pageId,Map<String, Object> params,IFormView mainView){
        // 1.预测沙盘设计
        Long canvasId=IDUtils.toLong(params.get("canvasId"));
        AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(canvasId);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setPageId(pageId);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadResFormat("沙盘模拟-%1", "AnalysisCanvasListPlugin_3", "epm-eb-formplugin", canvas.getName()));
        showParameter.setCustomParam("id",canvasId);
        showParameter.setShowTitle(true);
        ShowFormUtil.openNewPage(appId, showParameter, mainView);
        // 2.创建预测页面
        openPredictPage( pageId, formId, params, mainView);
    }

    /**
     * 打开报表或者任务界面
     */
    private void openRptOrTaskPage(String appId,String formId,Map<String, Object> params,IFormView mainView){

        // processType decides which entity taskProcessId is loaded from: eb_schemeassign for the
        // report type, taking scheme.id, or eb_taskprocess for the task type, taking task.id. Any
        // other type leaves the report-or-task id unset.
        Long processId = (Long) params.get("processId");
        Long taskProcessId = (Long) params.get("taskProcessId");
        String processType = (String) params.get("processType");
        Long templateId = (Long) params.get("templateId");
        TemplatePojo templatePojo = new TemplatePojo();
        templatePojo.setTemplateIdLong(templateId);
        ReportProcessPojo pojo = new ReportProcessPojo();
        pojo.setReportProcessIdLong(processId);
        pojo.setReportProcessTypeString(processType);

        if (processType.equals(ProcessTypeEnum.REPORT.getNumber())) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(taskProcessId, "eb_schemeassign");
            pojo.setReportOrTaskIdLong(dynamicObject.getLong("scheme.id"));
        } else if (processType.equals(ProcessTypeEnum.TASK.getNumber())) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(taskProcessId, "eb_taskprocess");
            pojo.setReportOrTaskIdLong(dynamicObject.getLong("task.id"));
        }
        pojo.setTemplatePojo(templatePojo);


        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        // The app tab view is found by the app number followed by the main page id, the same rule
        // that openApp uses.
        String appPageId = ShowFormUtil.getAppPageId(mainView.getPageId(), appInfo.getNumber());
        IFormView appPageView = mainView.getViewNoPlugin(appPageId);
        String reportPageId = ReportOpenUtil.openReoprt(appPageView, pojo);//报表界面打开
        // The app view's pending actions go out through the main view so that the client renders
        // the newly opened report tab.
        mainView.sendFormAction(appPageView);


        openPredictPage(reportPageId, formId, params,mainView);
    }

    /**
     * Activates the page with the job params and, if the sidebar has not yet been shown there,
     * opens eb_predict_sidebar inside that page's "predictpanel" container.
     */
    private void openPredictPage(String pageId,String formId, Map<String,Object> params,IFormView mainView){
        IFormView canvasFormView = mainView.getViewNoPlugin(pageId);
        ShowFormUtil.activatePage(pageId, mainView, params);

        // If the page view is missing, only activation is attempted. The "predictShow" flag keeps
        // repeated clicks from opening a second sidebar.
        if (canvasFormView != null && ! Boolean.parseBoolean(canvasFormView.getPageCache().get("predictShow"))) {
            FormShowParameter showParameter = new FormShowParameter();
            // The sidebar page id is the host page id with the form id appended, e.g. "abc"
            // becomes "abceb_predict_sidebar".
            String predictPageId = pageId + "eb_predict_sidebar";
            cachePageId( canvasFormView.getPageCache(), "eb_predict_sidebar", predictPageId);
            showParameter.setFormId("eb_predict_sidebar");
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.setPageId(predictPageId);
            showParameter.getOpenStyle().setTargetKey("predictpanel");
            showParameter.setShowTitle(false);
            showParameter.setShowClose(false);
            showParameter.setCustomParams(params);
            // 激活预测面板
            openPredictPanel(canvasFormView);
            canvasFormView.showForm(showParameter);
            mainView.sendFormAction(canvasFormView);
        }

    }

    /**
     * 打开预测面板
     *
     * @param predictParentView 预测面板所在视图
     */
    private void openPredictPanel(IFormView predictParentView) {
        predictParentView.setVisible(true, "predictpanel");
        predictParentView.getPageCache().put("predictShow", String.valueOf(true));
    }

    /**
     * Reads the "pagePool" JSON map from the page cache, or starts an empty one, adds the entry
     * pageId to formId, and writes the map back. A repeated pageId overwrites its earlier entry.
     */
    private void cachePageId( IPageCache pageCache, String formId, String pageId){
        String cache = pageCache.get("pagePool");
        Map<String, String> map = new HashMap<>();
        if(cache!=null){
            map =  (Map)SerializationUtils.fromJsonString(cache,Map.class);
        }
        map.put(pageId,formId);
        pageCache.put("pagePool",SerializationUtils.toJsonString(map));
    }
}
