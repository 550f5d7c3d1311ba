/*
 * Serves as the single entry point for the Excel-side requests and forwards each one to a helper
 * for its area. ExcelDimension handles dimensions, members, schemes and permissions, and
 * ExcelSystem handles user, license, version and permission-map data. ExcelFormula handles cell
 * formula selections, and the report, query, task and submit helpers handle opened sheets. A
 * request arrives either as a parameter map or as a JSON string, which fastjson parses into a
 * parameter object first. Every method builds its helper anew, so the service itself carries no
 * state from one call to the next.
 */
package kd.epm.eb.formplugin.excel;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.license.api.LicenseCheckResult;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimMemberEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimPropertyEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimensionEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimensionViewEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDynamicMemberEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelEnumValueEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelPermissionEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelReportShowBizRuleBo;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelRptSchemeAssignEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelRptSchemeEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelUserInfoEntity;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.report.TemplateCatalog;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolution;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolutionDimMember;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.ExcelApiOutput;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.ExcelViewSolution;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelDimRangeUserInfo;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.excel.formula.ExcelFormula;
import kd.epm.eb.formplugin.excel.report.ExcelBgTaskExecuteHelper;
import kd.epm.eb.formplugin.excel.report.ExcelOpenReportHelper;
import kd.epm.eb.formplugin.excel.report.ExcelReportHelper;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;
import kd.epm.eb.formplugin.excel.reportQuery.ExcelQueryOlap;
import kd.epm.eb.formplugin.excel.reportQuery.ExcelReportQuery;
import kd.epm.eb.formplugin.excel.reportQuery.ExcelReportQueryHelper;
import kd.epm.eb.formplugin.excel.reportQuery.ExcelReportQuerySchema;
import kd.epm.eb.formplugin.excel.submit.ExcelReportSubMitCommon;
import kd.epm.eb.formplugin.excel.submit.ExcelReportSubMitHelper;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;

/**
 * Holds no fields. Beyond delegation, the only work here is converting parameters, and
 * getBizRuleObjByDimMembs, getAttentionSolutionList, doOperate and getSubmitUserInfo also reshape
 * their input or output.
 */
public class ExcelApiService {

    /*维度控件begin*/

    /**
     * 是否有维度管理权限
     * @param param
     * @return
     */
    public boolean hasDimPerm(Map<String, Object> param) {
        // Here and in the other dimension methods a new ExcelDimension is created per call, so no
        // instance state is shared between requests; the answer comes entirely from
        // ExcelDimension.
        ExcelDimension dim = new ExcelDimension();
        return dim.hasDimPerm(param);
    }

    public Object getModelList(Map<String, Object> param) {
        ExcelDimension dim = new ExcelDimension();
        return dim.getModelList(param);
    }

    public Object getBizScopeList(Map<String, Object> param) {
        ExcelDimension dim = new ExcelDimension();
        return dim.getBizScopeList(param);
    }

    public Object getBizModelList(Map<String, Object> param) {
        ExcelDimension dim = new ExcelDimension();
        return dim.getBizModelList(param);
    }

    public Object getBizModelDimensionList(Map<String, Object> param) {
        ExcelDimension dim = new ExcelDimension();
        return dim.getBizModelDimensionList(param);
    }

    public Object getDynamicObject(Map<String, Object> param) {
        ExcelDimension dim = new ExcelDimension();
        return dim.getDynamicObject(param);
    }

    public List<ExcelDimMemberEntity> getMemberByModelId(Map<String, Object> param) {
        ExcelDimension dim = new ExcelDimension();
        return dim.getMemberByModelId(param);
    }

    /**
     * Unlike its neighbours, this takes the model id directly instead of inside the parameter map,
     * and passes the boxed Long on unchanged.
     */
    public Map<String, List<String>> getScenePeriodMap(Long modelid) {
        ExcelDimension dim = new ExcelDimension();
        return dim.getScenePeriodMap(modelid);
    }

    public List<ExcelDimensionEntity> getDimensionByModelId(Map<String, Object> param) {
        ExcelDimension dim = new ExcelDimension();
        return dim.getDimensionByModelId(param);
    }

    public List<ExcelDimPropertyEntity> getPropertyByModelId(Map<String, Object> param) {
        ExcelDimension dim = new ExcelDimension();
        return dim.getPropertyByModelId(param);
    }

    /*维度控件end*/


    /*系统控件begin*/

    /**
     * 获取当前登录用户信息
     * @return
     */
    public ExcelUserInfoEntity getUserInfo(long modelId) {
        // The model id lets ExcelSystem mark whether the current user has root permission on that
        // model; the result is null when the user lookup finds nothing.
        ExcelSystem excelSystem = new ExcelSystem();
        return excelSystem.getUserInfo(modelId);
    }

    public LicenseCheckResult checkLicense() {
        // The result stays granted unless the platform's major license version is 4 or higher; in
        // that case the first failing check in ExcelSystem decides it.
        ExcelSystem excelSystem = new ExcelSystem();
        return excelSystem.checkLicense();
    }

    /**
     * 获取服务端和客户端插件版本号信息
     *
     * @return map
     */
    public Map<String, String> getEpmServerVersion(){
        // Returns fixed server and client version strings from ExcelSystem, not values read at run
        // time.
        ExcelSystem excelSystem = new ExcelSystem();
        return excelSystem.getEpmServerVersion();
    }

    /**
     * 根据客户端版本号添加EPM客户端插件安装包信息
     *
     * @return DynamicObject
     */
    public DynamicObject getEpmClientPackageInfoByVersion(Map<String, Object> param){
        ExcelSystem excelSystem = new ExcelSystem();
        return excelSystem.getEpmClientPackageInfoByVersion(param);
    }

    public String getVersion() {
        // Yields the version of the last listed product whose number has the prefix tested in
        // ExcelSystem.getVersion, or the all-zero default when none matches.
        ExcelSystem excelSystem = new ExcelSystem();
        return excelSystem.getVersion();
    }

    public Map<String, Integer> getEPMPermMap(Map<String, Object> param) {
        // Maps each non-empty name in the permItems list to 1; null or empty names are left out.
        ExcelSystem excelSystem = new ExcelSystem();
        return excelSystem.getEPMPermMap(param);
    }

    /*系统控件end*/


    /*模型动态公式begin*/

    /**
     * 获取静态或动态成员
     */
    public List<ExcelDynamicMemberEntity> getDynamicOrStaticMembers(Map<String, Object> param) {
        ExcelDimension dim = new ExcelDimension();
        return dim.getDynamicOrStaticMembers(param);
    }

    /**
     * 获取模型的视图
     */
    public List<ExcelDimensionViewEntity> getCslSchemeByModelId(Map<String, Object> param) {
        ExcelDimension dim = new ExcelDimension();
        return dim.getCslSchemeByModelId(param);
    }

    /**
     * 获取模型的属性枚举
     */
    public List<ExcelEnumValueEntity> getEnumValueByModelId(Map<String, Object> param) {
        ExcelDimension dim = new ExcelDimension();
        return dim.getEnumValueByModelId(param);
    }

    /*模型动态公式end*/


    /*模型维度方案select begin*/

    /**
     * 获取当前cell公式模型维度方案选择的数据
     */
    public Map<String,Object> getV(Map<String, Object> param) {
        // getV reads and setV writes the selection behind a cell formula, each through its own
        // ExcelFormula, so whatever links a read to a later write is held outside this class.
        ExcelFormula formula = new ExcelFormula();
        return formula.getV(param);
    }

    /**
     * 设置当前cell公式模型维度方案选择的数据
     */
    public Map<String, Object> setV(Map<String, Object> params) {
        ExcelFormula formula = new ExcelFormula();
        return formula.setV(params);
    }


    /*模型维度方案select end*/


    /*权限控件begin*/

    /**
     * 获取用户所有维度的权限数据
     */
    public List<ExcelPermissionEntity> getUserPermissionMember(Map<String, Object> param) {
        // Permission data per dimension comes from the same per-call ExcelDimension path as the
        // dimension control methods.
        ExcelDimension dim = new ExcelDimension();
        return dim.getUserPermissionMember(param);
    }

    /*权限控件end*/
    
    //报表菜单
    /**
     * excel 报表打开首次刷新请求CallBack
     * @param param
     * @return
     */
    public LinkedHashMap<String, Object> excelFirstRefreshData(String param) {
        // Each report-menu method below repeats this step: fastjson maps the one JSON string onto
        // ExcelOpenReportParams, and a new ExcelOpenReportHelper turns it into a LinkedHashMap,
        // which keeps the key order the helper inserts.
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        ExcelOpenReportHelper excelOpenReportHelper = new ExcelOpenReportHelper();
        return excelOpenReportHelper.excelFirstRefreshData(excelOpenReportParams);
    }

    /**
     * excel 选择维度回调虚拟数据模型
     * @param param
     * @return
     */
    public LinkedHashMap<String, Object> excelVirtualModelCallBack(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        ExcelOpenReportHelper excelOpenReportHelper = new ExcelOpenReportHelper();
        return excelOpenReportHelper.excelVirtualModelCallBack(excelOpenReportParams);
    }

    /**
     * excel 刷新回调
     * @param param
     * @return
     */
    public LinkedHashMap<String, Object> excelRefresh(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        ExcelOpenReportHelper excelOpenReportHelper = new ExcelOpenReportHelper();
        return excelOpenReportHelper.excelRefresh(excelOpenReportParams);
    }

    /* 获取选中单元格的维度信息 */
    public LinkedHashMap<String, Object> getCellDimInfo(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        ExcelOpenReportHelper excelOpenReportHelper = new ExcelOpenReportHelper();
        return excelOpenReportHelper.getCellDimInfo(excelOpenReportParams);
    }

    /* 回填浮动行F7控件过滤条件 */
    public LinkedHashMap<String, Object> getFloadCellF7Filter(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        ExcelOpenReportHelper excelOpenReportHelper = new ExcelOpenReportHelper();
        return excelOpenReportHelper.getFloadCellF7Filter(excelOpenReportParams);
    }

    /* 浮动行新增行实现 */
    public LinkedHashMap<String, Object> insertFloatRows(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        ExcelOpenReportHelper excelOpenReportHelper = new ExcelOpenReportHelper();
        return excelOpenReportHelper.insertFloatRows(excelOpenReportParams);
    }

    /* Excel中的F7确认赋值*/
    public LinkedHashMap<String, Object> setF7Value(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        ExcelOpenReportHelper excelOpenReportHelper = new ExcelOpenReportHelper();
        return excelOpenReportHelper.setF7Value(excelOpenReportParams);
    }

    /* 单元格数值变更 */
    public LinkedHashMap<String, Object> cellValueUpdate(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        ExcelOpenReportHelper excelOpenReportHelper = new ExcelOpenReportHelper();
        return excelOpenReportHelper.cellValueUpdate(excelOpenReportParams);
    }

    /*选中单元格F7点击事件 */
    public LinkedHashMap<String, Object> itemClick(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        ExcelOpenReportHelper excelOpenReportHelper = new ExcelOpenReportHelper();
        return excelOpenReportHelper.itemClick(excelOpenReportParams);
    }

    /* 判断sheet是否有编辑 */
    public boolean isModified(String param) {
        // Unlike the other report-menu methods, this returns a plain flag instead of a result map.
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        ExcelOpenReportHelper excelOpenReportHelper = new ExcelOpenReportHelper();
        return excelOpenReportHelper.isModified(excelOpenReportParams);
    }

    /* 处理弹出框确认回调  */
    public LinkedHashMap<String, Object> confirmCallBack(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        ExcelOpenReportHelper excelOpenReportHelper = new ExcelOpenReportHelper();
        return excelOpenReportHelper.confirmCallBack(excelOpenReportParams);
    }

    /* 查看计算进度 */
    public LinkedHashMap<String, Object> viewComputeProcess(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        ExcelOpenReportHelper excelOpenReportHelper = new ExcelOpenReportHelper();
        return excelOpenReportHelper.pluginViewComputeProcess(excelOpenReportParams);
    }

    /**
     * 下钻
     * @param param
     * @return
     */
    public LinkedHashMap<String, Object> drillThrough(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        ExcelOpenReportHelper excelOpenReportHelper = new ExcelOpenReportHelper();
        return excelOpenReportHelper.pluginDrillThrough(excelOpenReportParams);
    }

    /**
     * 获取页面关联集合
     * @param param
     * @return
     */
    public LinkedHashMap<String, Object> getPageRelation(String param) {
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        ExcelOpenReportHelper excelOpenReportHelper = new ExcelOpenReportHelper();
        return excelOpenReportHelper.getPageRelation(excelOpenReportParams);
    }


    //apiService

    public ExcelReportShowBizRuleBo getBizRuleObjByDimMembs(Map<String, Object> param) {
        // allDimNum is taken with an unchecked cast, so its entries are not verified to be strings
        // here.
        Map<String, String> allDimNums = (Map) param.get("allDimNum");
        long modelId = IDUtils.toLong(param.get("modelId"));
        long dataSetId = IDUtils.toLong(param.get("dataSetId"));
        long templateId = IDUtils.toLong(param.get("templateId"));
        // 默认单位
        String dataUnit = String.valueOf(param.get("dataunit"));
        // String.valueOf turns a missing entry into the text "null", both for the unit above and
        // for this style string, so the style JSON is parsed only after the separate null check on
        // the raw entry.
        String metricCellStyleInfo = String.valueOf(param.get("metricCellStyleInfo"));
        List<MetricCellStyleInfo> metricCellStyleInfoList;
        if (param.get("metricCellStyleInfo") != null) {
            // The anonymous TypeReference keeps the element type for Jackson, so the array becomes
            // MetricCellStyleInfo objects rather than plain maps, as a bare List.class would give.
            metricCellStyleInfoList = (List<MetricCellStyleInfo>) JsonUtils.readValue(metricCellStyleInfo,
                    (new TypeReference<List<MetricCellStyleInfo>>() {
                    }));
        } else {
            // With no styles sent, an empty list is passed on instead of null.
            metricCellStyleInfoList = new ArrayList<>(1);
        }

        // The helper receives the dimension numbers, the parsed styles, the three ids converted by
        // IDUtils.toLong, and the unit text.
        return new ExcelReportHelper().getBizRuleObjByDimMembs(allDimNums,
                metricCellStyleInfoList, modelId, dataSetId, templateId, dataUnit);
    }

    public List<TemplateCatalog> getExcelReportList(Map<String, Object> param) {
        return new ExcelReportHelper().getExcelReportList(param);
    }

    public List<ExcelRptSchemeEntity> getRptScheme(Map<String, Object> param) {
        return new ExcelReportHelper().getRptScheme(param);
    }

    public Set<Long> getEntityIdsByRptScheme(Map<String, Object> param) {
        return new ExcelReportHelper().getEntityIdsByRptScheme(param);
    }

    public Map<String, Object> getSchemeAssignRecord(Map<String, Object> param) {
        return new ExcelReportHelper().getSchemeAssignRecord(param);
    }

    public List<ExcelViewSolution> getSolutionList(Map<String, Object> param) {
        return new ExcelReportQueryHelper().getSolutionList(param);
    }

    public List<AdHocSolutionDimMember> getAttentionSolutionList(Map<String, Object> param) {
        // Only the first solution counts: for example, three solutions give the members of the
        // first, and none gives null rather than an empty list. The returned list must not be
        // null, since size() is called on it.
        List<AdHocSolution> adHocSolutions = ExcelReportQuerySchema.getSolutionList(param);
        if (adHocSolutions.size() == 0)
            return null;
        return adHocSolutions.get(0).getDimMembers();
    }

    public List<AdHocSolutionDimMember> getSolutionDimMembers(Map<String, Object> param) {
        // Solution lookup, save and delete call static ExcelReportQuerySchema methods instead of a
        // per-call instance, and the ExcelApiOutput is returned as is.
        return ExcelReportQuerySchema.getSolutionDimMembers(param);
    }

    public ExcelApiOutput saveSolution(Map<String, Object> param) {
        return ExcelReportQuerySchema.saveSolution(param);
    }

    public ExcelApiOutput deleteSolution(Map<String, Object> param) {
        return ExcelReportQuerySchema.deleteSolution(param);
    }


    public List<String> getReportQueryF7Scope(Map<String, Object> param) {
        return new ExcelReportQuery().getReportQueryF7Scope(param);
    }


    public List<Long> getDimenstionsByDataSet(Map<String, Object> param) {
        return new ExcelReportQuery().getDimenstionsByDataSet(param);
    }

    public Map<String, Object> queryOlapValue(Map<String, Object> param) {
        // queryOlapValue and getDimSeq each build their own ExcelQueryOlap, so a sequence read
        // first is not kept for a later value query.
        return new ExcelQueryOlap().queryOlapValue(param);
    }

    public List<String> getDimSeq(Map<String, Object> param) {
        return new ExcelQueryOlap().getDimSeq(param);
    }

    /**
     * excel F7 LookUp Data
     * @param param
     * @return
     */
    public LinkedHashMap<String, Object> spreadF7LookUpData(String param) {
        // Uses the same JSON-to-params step as the report-menu methods and feeds the helper's F7
        // lookup.
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
        ExcelOpenReportHelper excelOpenReportHelper = new ExcelOpenReportHelper();
        return excelOpenReportHelper.spreadF7LookUpData(excelOpenReportParams);
    }

    /**
     * 获取模型下的预算
     * @param param
     * @return
     */
    public List<ExcelRptSchemeEntity> getRptTask(Map<String, Object> param) {
        // Task lists, F7 scope, years and execute-task lists each come from a new
        // ExcelBgTaskExecuteHelper per call.
        return new ExcelBgTaskExecuteHelper().getRptTask(param);
    }

    /**
     * 获取指定报表可选预算
     * @param param
     * @return
     */
    public List<String> getReportTaskF7Scope(Map<String, Object> param) {
        return new ExcelBgTaskExecuteHelper().getReportTaskF7Scope(param);
    }

    /**
     * 获取年度
     * @param param
     * @return
     */
    public Map<String, Object> queryYear(Map<String, Object> param) {
        return new ExcelBgTaskExecuteHelper().queryYear(param);
    }

    /**
     * 获取报表任务列表
     * @param param
     * @return
     */
    public List<TemplateCatalog> getExcelExecuteTaskList(Map<String, Object> param) {
        return new ExcelBgTaskExecuteHelper().getExcelExecuteTaskList(param);
    }

    /**
     * 报表打印和审批
     *
     * @param param
     * @return
     */
    public LinkedHashMap<String, Object> doOperate(Map<String, String> param) {
        // The map carries two separate JSON strings, paramSubMit for the operation and
        // paramOpenReport for the open sheet's context; both are parsed before the helper runs,
        // and both objects go to it together.
        String paramSubMit = param.get("paramSubMit");
        ExcelReportSubMitParams reportSubmitParams = JSONObject.parseObject(paramSubMit, ExcelReportSubMitParams.class);
        String paramOpenReport = param.get("paramOpenReport");
        ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(paramOpenReport, ExcelOpenReportParams.class);
        return new ExcelReportSubMitHelper().doOperate(reportSubmitParams, excelOpenReportParams);
    }

    /**
     * 报表批量提交审批
     * @param param
     * @return
     */
    public LinkedHashMap<String, Object> doSubMit(String param) {
        // The whole batch arrives as one JSON object parsed into ApproveBillSubMitInfo; unlike
        // doOperate, no open-report context is passed.
        ApproveBillSubMitInfo reportSubMitInfos = JSONObject.parseObject(param, ApproveBillSubMitInfo.class);
        return new ExcelReportSubMitHelper().doSubMit(reportSubMitInfos);
    }

    /**
     * 报表提交页面 获取人员信息和下一节点信息
     * @return ExcelDimRangeUserInfo
     */
    public ExcelDimRangeUserInfo getSubmitUserInfo(){
        // This request carries no parameters, so the form view the helper needs is built here,
        // from a fresh spread container and ExcelReportSubMitCommon.iniFormView with the key
        // exceluserinfos and an empty second argument.
        ExcelSpreadContainer spreadContainer = new ExcelSpreadContainer();
        IFormView view = ExcelReportSubMitCommon.iniFormView("exceluserinfos", "", spreadContainer);
        return new ExcelReportSubMitHelper().getSubmitUserInfo(view,true);
    }

    /**
     * 查询数据集对应视图
     * @param dataSetId
     * @return
     */
    public Map<String, Long> getViewByDataSet(long dataSetId){
        // The data set id is passed straight through, not inside a parameter map.
        ExcelDimension dim = new ExcelDimension();
        return dim.getViewByDataSet(dataSetId);
    }

    /**
     * 获取当前模型下满足条件的模型方案分配数据
     * @param param
     * @return
     */
    public List<ExcelRptSchemeAssignEntity> getSchemeAssigns(Map<String, Object> param) {
        // Scheme assignment records come from a per-call ExcelDimension, with the parameter map
        // handed over unchanged.
        ExcelDimension dim = new ExcelDimension();
        return dim.getSchemeAssigns(param);
    }

}
