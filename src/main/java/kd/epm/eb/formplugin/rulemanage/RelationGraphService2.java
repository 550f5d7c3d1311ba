/*
 * Static helpers that turn a report or task description, plus a map from dimension number to
 * member number, into a DataTracking query for ReportSDKUtils. They return the matching report
 * processes. Each public method uses the model id to get the model cache and parses the process
 * type from the pojo's type string; the type decides which ids go into the query. The plain match
 * passes the SDK result on to RelationGraphService. The examine variant tags the query with a
 * template and the EXAMINE source type. The New variant hands a list of report templates to
 * getReportProcessIdsNew.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.sdk.report.ReportSDKUtils;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

public class RelationGraphService2 {
    private static final Log log = LogFactory.getLog(RelationGraphService2.class);

    /**
     * Gets the process ids from the SDK first. It then passes them, with the type, the model id
     * and the member map, to RelationGraphService to build the final list. The type is parsed here
     * and again inside initDataTracking from the same string.
     */
    public static List<ReportProcessPojo> getMatchedReportProcessPojoList(ReportOrTaskPojo reportOrDataIntegrationPojo,
                                                                          Map<String, String> dimensionAndMemberNumberMap) {
        IModelCacheHelper iModelCacheHelper = ModelCacheContext.getOrCreate(reportOrDataIntegrationPojo.getModelIdLong());
        ProcessTypeEnum typeEnum = EnumUtils.getEnum(ProcessTypeEnum.class, reportOrDataIntegrationPojo.getTypeString());
        ReportSDKUtils.DataTracking tracking = initDataTracking(reportOrDataIntegrationPojo, dimensionAndMemberNumberMap);
        return RelationGraphService.getTargetReportProcessPojoList(ReportSDKUtils.get().getReportProcessIds(tracking, iModelCacheHelper,
                typeEnum), typeEnum, reportOrDataIntegrationPojo.getModelIdLong(), dimensionAndMemberNumberMap);
    }

    /**
     * Fills the shared fields, then only the ids that fit the type. A TASK query carries the task
     * list id. A REPORT query carries the report schema, budget period, version and data type ids.
     * Any other type carries neither set.
     */
    private static ReportSDKUtils.DataTracking initDataTracking(ReportOrTaskPojo reportOrDataIntegrationPojo,
                                                                Map<String, String> dimensionAndMemberNumberMap) {
        ReportSDKUtils.DataTracking tracking = new ReportSDKUtils.DataTracking();
        tracking.modelId = reportOrDataIntegrationPojo.getModelIdLong();
        tracking.busModelId = reportOrDataIntegrationPojo.getBusinessModelIdLong();
        ProcessTypeEnum typeEnum = EnumUtils.getEnum(ProcessTypeEnum.class, reportOrDataIntegrationPojo.getTypeString());
        if (ProcessTypeEnum.TASK == typeEnum) {
            tracking.taskListId = reportOrDataIntegrationPojo.getTaskListIdLong();
        } else if (ProcessTypeEnum.REPORT == typeEnum) {
            tracking.rptSchemaId = reportOrDataIntegrationPojo.getRptSchemaIdLong();
            tracking.budgetPeriodId = reportOrDataIntegrationPojo.getBudgetPeriodIdLong();
            tracking.versionId = reportOrDataIntegrationPojo.getVersionIdLong();
            tracking.dataTypeId = reportOrDataIntegrationPojo.getDataTypeIdLong();
        }
        tracking.member = dimensionAndMemberNumberMap;
        return tracking;
    }


    public static List<ReportProcessPojo> getExamineLinkReportProcessPojoList(ReportOrTaskPojo reportOrDataIntegrationPojo,
                                                                              Map<String, String> dimensionAndMemberNumberMap,
                                                                              Long templateId) {

        IModelCacheHelper iModelCacheHelper = ModelCacheContext.getOrCreate(reportOrDataIntegrationPojo.getModelIdLong());
        ProcessTypeEnum typeEnum = EnumUtils.getEnum(ProcessTypeEnum.class, reportOrDataIntegrationPojo.getTypeString());
        ReportSDKUtils.DataTracking tracking = initDataTracking(reportOrDataIntegrationPojo, dimensionAndMemberNumberMap);
        // These fields are set after the shared ones, so the lookup is limited to one template.
        // Unlike the plain match, the SDK result is returned as is, without passing through
        // RelationGraphService.
        tracking.templateId = templateId;
        tracking.sourceType = ProcessTypeEnum.EXAMINE;
        log.info("getExamineLinkReportProcessPojoList:>>>"+JsonUtils.getJsonString(dimensionAndMemberNumberMap));
        return ReportSDKUtils.get().getReportProcessIds(tracking,  iModelCacheHelper,
                typeEnum);
    }

    public static List<ReportProcessPojo> getMatchedReportProcessPojoListNew(ReportOrTaskPojo reportOrDataIntegrationPojo, Map<String, String> dimensionAndMemberNumberMap,List<Long> reportTemplates) {

        IModelCacheHelper iModelCacheHelper = ModelCacheContext.getOrCreate(reportOrDataIntegrationPojo.getModelIdLong());
        // Fills the same fields as initDataTracking without calling it, then calls
        // getReportProcessIdsNew, which also takes the report template ids. The SDK result is
        // returned unchanged.
        ReportSDKUtils.DataTracking tracking = new ReportSDKUtils.DataTracking();
        tracking.modelId = reportOrDataIntegrationPojo.getModelIdLong();
        tracking.busModelId = reportOrDataIntegrationPojo.getBusinessModelIdLong();
        ProcessTypeEnum typeEnum = EnumUtils.getEnum(ProcessTypeEnum.class, reportOrDataIntegrationPojo.getTypeString());
        if (ProcessTypeEnum.TASK == typeEnum) {
            tracking.taskListId = reportOrDataIntegrationPojo.getTaskListIdLong();
        } else if (ProcessTypeEnum.REPORT == typeEnum) {
            tracking.rptSchemaId = reportOrDataIntegrationPojo.getRptSchemaIdLong();
            tracking.budgetPeriodId = reportOrDataIntegrationPojo.getBudgetPeriodIdLong();
            tracking.versionId = reportOrDataIntegrationPojo.getVersionIdLong();
            tracking.dataTypeId = reportOrDataIntegrationPojo.getDataTypeIdLong();
        }
        tracking.member = dimensionAndMemberNumberMap;
        return ReportSDKUtils.get().getReportProcessIdsNew(tracking, iModelCacheHelper,
                typeEnum, reportTemplates);
    }



}
