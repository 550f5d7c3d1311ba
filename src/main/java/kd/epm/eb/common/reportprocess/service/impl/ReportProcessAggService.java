package kd.epm.eb.common.reportprocess.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;

/**
 * 报表流程（eb_reportprocess）按组织汇总的查询与状态更新
 */
public class ReportProcessAggService {

    private static final Log log = LogFactory.getLog(ReportProcessAggService.class);

    private static final ReportProcessAggService INSTANCE = new ReportProcessAggService();

    public static ReportProcessAggService getInstance() {
        return INSTANCE;
    }

    /**
     * 组织 id 到其报表流程；组织、模板为 null 时不限
     */
    public Map<Long, List<ReportProcess>> getReportProcessListMap(Long modelId, Long periodId, Long dataTypeId,
                                                                  Long versionId, Collection<Long> entityIds,
                                                                  Collection<Long> templateIds) {
        Map<Long, List<ReportProcess>> result = new HashMap<>(16);
        for (ReportProcess process : ReportProcessServiceImpl.getInstance().getReportProcessList(modelId, periodId,
                dataTypeId, versionId, entityIds, templateIds)) {
            result.computeIfAbsent(process.getEntityId(), k -> new ArrayList<>(16)).add(process);
        }
        return result;
    }

    /**
     * 组织 id 到状态在 statusFilter（为 null 时不限）内的报表流程的模板 id
     */
    public Map<Long, Set<Long>> getReportProcessMap(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                                    Collection<Long> entityIds, Collection<Long> templateIds,
                                                    Set<String> statusFilter) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        for (ReportProcess process : ReportProcessServiceImpl.getInstance().getReportProcessList(modelId, periodId,
                dataTypeId, versionId, entityIds, templateIds)) {
            if (statusFilter == null || statusFilter.contains(process.getStatus())) {
                result.computeIfAbsent(process.getEntityId(), k -> new HashSet<>(16)).add(process.getTemplateId());
            }
        }
        return result;
    }

    /**
     * 把组织在期间、数据类型、版本下所给模板的报表流程改为请求的状态，并记下关联的审批单
     */
    public void updateReportProcessStatus(UpdateRptProcessStatusRequest request) {
        QFilter filter = new QFilter("model", "=", request.getModelId());
        filter.and("entity", "=", request.getEntityId());
        filter.and("period", "=", request.getPeriodId());
        filter.and("datatype", "=", request.getDataTypeId());
        filter.and("version", "=", request.getVersionId());
        if (request.getTemplateIds() != null) {
            filter.and("template", "in", request.getTemplateIds());
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(ReportProcessServiceImpl.ENTITY,
                "id,status,approvebill,modifier,modifydate", new QFilter[]{filter});
        if (rows.length == 0) {
            return;
        }
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject row : rows) {
            row.set("status", request.getStatus().getNumber());
            row.set("approvebill", request.getApproveBillId());
            row.set("modifier", BusinessDataServiceHelper.loadSingle(userId, "bos_user"));
            row.set("modifydate", now);
        }
        SaveServiceHelper.save(rows);
        log.info("updateReportProcessStatus: " + rows.length + " rows -> " + request.getStatus().getNumber());
    }
}
