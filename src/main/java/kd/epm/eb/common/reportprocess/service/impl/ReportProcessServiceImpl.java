package kd.epm.eb.common.reportprocess.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;

/**
 * 报表流程（eb_reportprocess）的查询
 */
public class ReportProcessServiceImpl {

    private static final Log log = LogFactory.getLog(ReportProcessServiceImpl.class);

    static final String ENTITY = "eb_reportprocess";
    static final String FIELDS = "id,model,template,entity,period,datatype,version,status,approvebill,submitentity,submituser.name";

    private static final ReportProcessServiceImpl INSTANCE = new ReportProcessServiceImpl();

    public static ReportProcessServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 体系、期间、数据类型、版本下，组织与模板（为 null 时不限）对应的报表流程
     */
    public List<ReportProcess> getReportProcessList(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                                    Collection<Long> entityIds, Collection<Long> templateIds) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("period", "=", periodId);
        filter.and("datatype", "=", dataTypeId);
        filter.and("version", "=", versionId);
        if (entityIds != null) {
            filter.and("entity", "in", entityIds);
        }
        if (templateIds != null) {
            filter.and("template", "in", templateIds);
        }
        return query(filter);
    }

    /**
     * 同上；组织为组织视图 viewId 下的成员 id（报表流程按成员 id 记录，视图不再另行过滤）
     */
    public List<ReportProcess> getReportProcessList(Long modelId, Long viewId, Collection<Long> entityIds,
                                                    Collection<Long> templateIds, Long periodId, Long dataTypeId,
                                                    Long versionId) {
        log.info("getReportProcessList model=" + modelId + ", entityView=" + viewId);
        return getReportProcessList(modelId, periodId, dataTypeId, versionId, entityIds, templateIds);
    }

    public List<ReportProcess> getReportProcess(Collection<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>(0);
        }
        return query(new QFilter("id", "in", ids));
    }

    public ReportProcess getReportProcess(Long modelId, Long templateId, Long entityId, Long periodId, Long dataTypeId,
                                          Long versionId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("template", "=", templateId);
        filter.and("entity", "=", entityId);
        filter.and("period", "=", periodId);
        filter.and("datatype", "=", dataTypeId);
        filter.and("version", "=", versionId);
        List<ReportProcess> list = query(filter);
        return list.isEmpty() ? null : list.get(0);
    }

    List<ReportProcess> query(QFilter filter) {
        List<ReportProcess> result = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{filter})) {
            result.add(toReportProcess(row));
        }
        return result;
    }

    private static ReportProcess toReportProcess(DynamicObject row) {
        ReportProcess process = new ReportProcess();
        process.setId(row.getLong("id"));
        process.setModelId(row.getLong("model"));
        process.setTemplateId(row.getLong("template"));
        process.setEntityId(row.getLong("entity"));
        process.setPeriodId(row.getLong("period"));
        process.setDataTypeId(row.getLong("datatype"));
        process.setVersionId(row.getLong("version"));
        process.setStatus(row.getString("status"));
        process.setApproveBillId(row.getLong("approvebill"));
        process.setSubmitEntity(row.getLong("submitentity"));
        process.setSubmitUserName(row.getString("submituser.name"));
        return process;
    }
}
