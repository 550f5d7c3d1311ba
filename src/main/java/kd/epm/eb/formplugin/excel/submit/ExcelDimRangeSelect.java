/*
 * Runs the dimension-range submit step for Excel. doSubMit creates a fresh spread container and,
 * when the model forbids committing a parent org early, first checks the child orgs' approval
 * bills and returns a message instead of submitting. Otherwise it binds a bgm_dimrangeselect view,
 * stores the bill info in that view's page cache under rptinfo, calls submitBill, and returns the
 * container. getApproveBill reads rptinfo from the page cache and throws when it is empty.
 * Listener registration, new-data setup, approval description and bail-org handling are overridden
 * with empty bodies.
 */
package kd.epm.eb.formplugin.excel.submit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.approveBill.CommitCommandUtil;
import kd.epm.eb.formplugin.approveBill.DimRangeSelect;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

import org.apache.commons.lang3.StringUtils;

/**
 * 报表提交维度选择界面 支持excel模块
 */
public class ExcelDimRangeSelect extends DimRangeSelect {


    @Override
    public void registerListener(EventObject e) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    protected ApproveBillSubMitInfo getApproveBill(){
        // The info is stored as a serialized string by doSubMit or ExcelCommitCommandBGMTask; an
        // empty or missing entry becomes a business exception.
        String rptInfoCache = getPageCache().get("rptinfo");
        if(StringUtils.isEmpty(rptInfoCache)){
            throw new KDBizException(ResManager.loadKDString("没有可供生成审批单的信息。","ExcelDimRangeSelect_1","epm-eb-formplugin"));
        }
        return (ApproveBillSubMitInfo) ObjectSerialUtil.deSerializedBytes(rptInfoCache);
    }

    /**
     * Delegates unchanged to the parent's submit.
     */
    @Override
    protected void submitBill() {
        super.submitBill();
    }

    @Override
    protected void addApproveDesc(OperateOption op) {
    }

    @Override
    protected  void addBailOrg(ApproveBillSubMitInfo rptInfo) {
    }


    /**
     * The caller supplies the bill info directly, and the returned container carries either a
     * blocking message or what the submit wrote into it.
     */
    public ExcelSpreadContainer doSubMit(ApproveBillSubMitInfo rptinfo) {
        ExcelSpreadContainer spreadContainer = new ExcelSpreadContainer();
        //根据父级组织提交验证，判断是否能提交
        if (ControlParamsSettingUtil.forbidCommitParent(rptinfo.getSubmitDims().getModelId())) {//控制上级组织提交
            // A non-empty result means some child org's bill blocks the commit. The title and
            // details go under KEY_MESSAGE, and the method returns before any view is bound or any
            // bill is submitted.
            String commitMsg = CommitCommandUtil.checkChildrenApproveBill(rptinfo);
            if (StringUtils.isNotEmpty(commitMsg)) {
                LinkedHashMap<String, Object> operateMaps = spreadContainer.getOperateMaps();
                Map<String, Object> msgMap = new HashMap<>(2);
                String title = ResManager.loadKDString("下级组织的报表未审核通过，提交上级组织审批的报表数据仍可能发生变动，提交失败。",
                        "DimRangeSelect_3",
                        "epm-eb-formplugin");
                msgMap.put("title", title);
                msgMap.put("value", commitMsg);
                operateMaps.put(ExcelApiCommon.KEY_MESSAGE, msgMap);
                return spreadContainer;
            }
            // The view has to be set before getPageCache is used, so that rptinfo lands in the
            // cache of the view just created for bgm_dimrangeselect.
            setView(ExcelReportSubMitCommon.iniFormView(ExcelApiCommon.getPageCacheId("bgm_dimrangeselect"), "bgm_dimrangeselect", spreadContainer));
            getPageCache().put("rptinfo", ObjectSerialUtil.toByteSerialized(rptinfo));
        } else {
            // Same binding and caching as the checked branch, without the child approval check.
            setView(ExcelReportSubMitCommon.iniFormView(ExcelApiCommon.getPageCacheId("bgm_dimrangeselect"), "bgm_dimrangeselect", spreadContainer));
            getPageCache().put("rptinfo", ObjectSerialUtil.toByteSerialized(rptinfo));
        }
        //添加数据平台审批单数据
        submitBill();
        return spreadContainer;
    }


}
