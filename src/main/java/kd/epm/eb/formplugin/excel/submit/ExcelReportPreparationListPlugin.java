/*
 * Report-preparation list plugin for Excel submissions. It is built with a spread container,
 * submit params and open-report params, and reads model, period, data type, version, org view,
 * scheme, entity and process ids from page-cache strings instead of form controls.
 * getReportPreparationListLocal computes the entity and template id sets once, stores them as JSON
 * in a big-object cache entry, and reuses them afterwards. itemClick writes sourceFrom=excel
 * before calling the parent. For "orgcommit" it then either shows an error when the scheme is
 * closed or disabled, or runs the Excel org commit command.
 */
package kd.epm.eb.formplugin.excel.submit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.excel.report.ExcelDynamicReportProcess;
import kd.epm.eb.formplugin.excel.report.ExcelFixReportProcess;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocal;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.utils.ReportHelper;

public class ExcelReportPreparationListPlugin extends ReportPreparationListPlugin implements BgTaskExecuteConstant {

    /**
     * Supplied by the constructor and used for report processing, commit commands and returning
     * results to the Excel caller.
     */
    private ExcelSpreadContainer spreadContainer;
    private ExcelReportSubMitParams reportSubmitParams;
    private ExcelOpenReportParams openReportParams;

    public ExcelReportSubMitParams getReportSubmitParams() {
        return reportSubmitParams;
    }

    public void setReportSubmitParams(ExcelReportSubMitParams reportSubmitParams) {
        this.reportSubmitParams = reportSubmitParams;
    }

    public ExcelReportPreparationListPlugin(ExcelSpreadContainer spreadContainer, ExcelReportSubMitParams reportSubmitParams, ExcelOpenReportParams openReportParams) {
        super();
        this.spreadContainer = spreadContainer;
        this.reportSubmitParams = reportSubmitParams;
        this.openReportParams = openReportParams;
    }

    /**
     * Same lazy, cached creation as in ExcelBgTaskExecutePlugin: current_rpt_type picks the
     * dynamic or fixed process, and any other type returns null.
     */
    @Override
    public AbstractReportPlugin getReportProcessPlugin() {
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
        // Written on every call, so the process plugin's cache always carries the Excel marker.
        abstractReportPlugin.getPageCache().put("sourceFrom", "excel");
        return abstractReportPlugin;
    }

    /**
     * Each id getter parses its cache key and returns 0 when the value is missing, empty or "0".
     * For example, KEY_MODEL_ID "123" gives 123 and an absent key gives 0. A non-numeric value
     * makes Long.parseLong throw.
     */
    @Override
    public Long getModelId() {
        Long modelId = 0L;
        String modelIdStr = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(modelIdStr) && !"0".equals(modelIdStr)) {
            modelId = Long.parseLong(modelIdStr);
        }
        return modelId;
    }

    /**
     * Period, data type, version and org view ids below follow the same rule, each read from its
     * own CURRENT_ key.
     */
    @Override
    public Long getPeriodId() {
        Long periodId = 0L;
        String idStr = getPageCache().get("CURRENT_PERIOD");
        if (StringUtils.isNotEmpty(idStr) && !"0".equals(idStr)) {
            periodId = Long.parseLong(idStr);
        }
        return periodId;
    }

    @Override
    public Long getDataTypeId() {
        Long dataTypeId = 0L;
        String idStr = getPageCache().get("CURRENT_DATATYPE");
        if (StringUtils.isNotEmpty(idStr) && !"0".equals(idStr)) {
            dataTypeId = Long.parseLong(idStr);
        }
        return dataTypeId;
    }

    @Override
    public Long getVersionId() {
        Long versionId = 0L;
        String idStr = getPageCache().get("CURRENT_VERSION");
        if (StringUtils.isNotEmpty(idStr) && !"0".equals(idStr)) {
            versionId = Long.parseLong(idStr);
        }
        return versionId;
    }


    @Override
    protected Long getSchemeOrgViewId() {
        Long entityViewId = 0L;
        String idStr = getPageCache().get("CURRENT_ORG_VIEW");
        if (StringUtils.isNotEmpty(idStr) && !"0".equals(idStr)) {
            entityViewId = Long.parseLong(idStr);
        }
        return entityViewId;
    }

    /**
     * The scheme id and current_org entity id use the same parsing; the entity getter unboxes to a
     * primitive long.
     */
    @Override
    public Long getSchemeId() {
        Long schemeId = 0L;
        String idStr = getPageCache().get("schemeId");
        if (StringUtils.isNotEmpty(idStr) && !"0".equals(idStr)) {
            schemeId = Long.parseLong(idStr);
        }
        return schemeId;
    }

    @Override
    protected long getLeftCurrentEntityId() {
        Long entityId = 0L;
        String idStr = getPageCache().get("current_org");
        if (StringUtils.isNotEmpty(idStr) && !"0".equals(idStr)) {
            entityId = Long.parseLong(idStr);
        }
        return entityId;
    }


    @Override
    public ITemplateModel getTemplateModel() {
        ITemplateModel templateModel = super.getTemplateModel();
        // Null when no open-report params were given; otherwise taken from the open params' base
        // info.
        templateModel.setModelId(openReportParams == null ? null : Long.valueOf(openReportParams.getBaseInfo().getModelId()));
        return templateModel;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Any closed callback shows the submit-success notice.
        getView().showSuccessNotification(ResManager.loadKDString("提交成功", "BgApplySplitBillPlugin_6", "epm-eb-formplugin"));
    }

    @Override
    public ReportPreparationListLocal getReportPreparationListLocal() {

        // Lazily resolved in order: the field, then the big-object cache, and only when the cache
        // entry is absent are the sets built through the helper.
        if (this.reportPreparationListLocal == null) {
            String reportPreparation = getPageCache().getBigObject("reportPreparationListLocal");
            if (reportPreparation == null) {
                this.reportPreparationListLocal = new ReportPreparationListLocal();
                ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
                Set<Long> entityTreeIdSet = new HashSet<>(1);
                // Only the single current entity from current_org is used, so the template set is
                // computed for that one org.
                entityTreeIdSet.add(this.getLeftCurrentEntityId());

                // The scheme assignment id comes from current_processid through
                // getSchemeAssignInHyperLink; the other ids come from the cache-backed getters.
                Set<Long> templateTreeIdSet = reportPreparationListHelper.getTemplateTreeIdSet(this.getModelId(), this.getSchemeId(), this.getSchemeAssignInHyperLink(), this.getSchemeOrgViewId(), entityTreeIdSet, new HashMap<>());
                this.reportPreparationListLocal.setEntityIdSet(entityTreeIdSet);
                this.reportPreparationListLocal.setTemplateIdSet(templateTreeIdSet);
                // Cached as JSON, so later calls that find the field empty can restore the sets
                // without calling the helper again.
                getPageCache().putBigObject("reportPreparationListLocal", SerializationUtils.toJsonString(this.reportPreparationListLocal));
                return this.reportPreparationListLocal;
            }
            // An entry that exists but is blank yields an empty local object rather than a parse
            // attempt.
            if (org.apache.commons.lang3.StringUtils.isNotBlank(reportPreparation)) {
                this.reportPreparationListLocal = (ReportPreparationListLocal) SerializationUtils.fromJsonString(reportPreparation, ReportPreparationListLocal.class);
            } else {
                this.reportPreparationListLocal = new ReportPreparationListLocal();
            }
        }
        return this.reportPreparationListLocal;
    }

    /**
     * Empty override, so workflow status changes trigger nothing here.
     */
    @Override
    public void workFlowStatusChanged() {

    }

    /**
     * Same 0-default parsing, from current_processid. The value is passed to getTemplateTreeIdSet
     * as the scheme assignment.
     */
    private Long getSchemeAssignInHyperLink() {
        long entityId = 0L;
        String idStr = getPageCache().get("current_processid");
        if (StringUtils.isNotEmpty(idStr) && !"0".equals(idStr)) {
            entityId = Long.parseLong(idStr);
        }
        return entityId;
    }

    @Override
    protected ExcelCommitCommandBGMReport getCommitPlugin(String key) {
        // The key is ignored; every commit uses the Excel report command built from the stored
        // submit params.
        return new ExcelCommitCommandBGMReport(reportSubmitParams);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Written before delegating, so the marker is already in the cache while the parent
        // handles the click.
        getPageCache().put("sourceFrom", "excel");
        super.itemClick(evt);

        switch (evt.getItemKey()) {
            case "orgcommit":
                // A closed or disabled scheme stops the org commit with an error, before any audit
                // name is loaded.
                if (ReportHelper.isRptSchemeClosed(getCurrentSchemeAssignId())) {
                    getView().showErrorNotification(ResManager.loadKDString("该方案已禁用或关闭，无法进行此操作。", "ReportPreparationListPlugin_41", "epm-eb-formplugin"));
                    return;
                }
                // 获取企业提交人和意见
                ExcelReportSubMitCommon.getOrgCommitAuditName(getModelId(), spreadContainer);
                // The flag is set on the show parameter before the org commit command executes
                // against this plugin.
                getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
                new ExcelCommitCommandBGMReportOrg(reportSubmitParams).execute(this);
                break;
        }
    }

    /**
     * Empty override, so no report tab status refresh happens here.
     */
    @Override
    protected void updateReportTabStatus() {

    }

}
