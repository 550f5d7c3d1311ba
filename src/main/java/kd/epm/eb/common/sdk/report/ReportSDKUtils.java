package kd.epm.eb.common.sdk.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.pojo.TemplatePojo;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;

/**
 * 报表 SDK 的数据追踪：一个数据（各维度的成员编码）由哪些报表流程（eb_reportprocess）或任务流程（eb_taskprocess）编制，
 * 按其组织，报表时还按期间、数据类型、版本及模板
 */
public class ReportSDKUtils {

    private static final ReportSDKUtils INSTANCE = new ReportSDKUtils();

    public static ReportSDKUtils get() {
        return INSTANCE;
    }

    /** 追踪的条件 */
    public static class DataTracking {
        public Long modelId;
        public Long busModelId;
        public Long taskListId;
        public Long rptSchemaId;
        public Long budgetPeriodId;
        public Long versionId;
        public Long dataTypeId;
        public Long templateId;
        public ProcessTypeEnum sourceType;
        public Map<String, String> member;
    }

    public List<ReportProcessPojo> getReportProcessIds(DataTracking tracking, IModelCacheHelper modelCache, ProcessTypeEnum typeEnum) {
        return getReportProcessIdsNew(tracking, modelCache, typeEnum, tracking.templateId == null ? null : Collections.singletonList(tracking.templateId));
    }

    /** 模板为 null 时不限 */
    public List<ReportProcessPojo> getReportProcessIdsNew(DataTracking tracking, IModelCacheHelper modelCache, ProcessTypeEnum typeEnum, List<Long> templateIds) {
        List<ReportProcessPojo> result = new ArrayList<>(16);
        Member entity = tracking.member == null ? null : modelCache.getMember(SysDimensionEnum.Entity.getNumber(), tracking.member.get(SysDimensionEnum.Entity.getNumber()));
        if (entity == null) {
            return result;
        }
        if (ProcessTypeEnum.TASK == typeEnum) {
            QFilter filter = new QFilter("task.tasklist", "=", tracking.taskListId).and(new QFilter("org", "=", entity.getId()));
            if (templateIds != null) {
                filter.and(new QFilter("template", "in", templateIds));
            }
            for (DynamicObject row : QueryServiceHelper.query("eb_taskprocess", "id,template,status", filter.toArray())) {
                result.add(toPojo(row.getLong("id"), typeEnum, tracking.taskListId, row.getString("status"), row.getLong("template")));
            }
        } else if (ProcessTypeEnum.REPORT == typeEnum) {
            for (ReportProcess process : ReportProcessServiceImpl.getInstance().getReportProcessList(tracking.modelId, tracking.budgetPeriodId,
                    tracking.dataTypeId, tracking.versionId, Collections.singletonList(entity.getId()), templateIds)) {
                result.add(toPojo(process.getId(), typeEnum, tracking.rptSchemaId, process.getStatus(), process.getTemplateId()));
            }
        }
        return result;
    }

    private static ReportProcessPojo toPojo(Long id, ProcessTypeEnum typeEnum, Long reportOrTaskId, String status, Long templateId) {
        ReportProcessPojo pojo = new ReportProcessPojo();
        pojo.setReportProcessIdLong(id);
        pojo.setReportProcessTypeString(typeEnum.getNumber());
        pojo.setReportOrTaskIdLong(reportOrTaskId);
        pojo.setStatusString(status);
        TemplatePojo templatePojo = new TemplatePojo();
        templatePojo.setTemplateIdLong(templateId);
        pojo.setTemplatePojo(templatePojo);
        return pojo;
    }
}
