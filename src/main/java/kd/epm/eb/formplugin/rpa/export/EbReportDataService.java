/*
 * Turns an RPA scheme plus one entity id into report export requests, one per template on the
 * scheme that has a report process with a non-empty first quote set, then hands them to the export
 * pipeline either as a POI workbook or as raw report data. Both public methods build the same
 * request list, register an export task with the value 3600 and set the same timeout in the
 * exception helper, and copy the command's float-row ranges into the caller's map. Each template's
 * page dimensions are prefilled from the scheme's entity, version, data type and period.
 */
package kd.epm.eb.formplugin.rpa.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.POIExportCallerEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.formplugin.report.excel.command.DataExportCommand;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Workbook;

public class EbReportDataService {
    private static final Log log = LogFactory.getLog(EbReportDataService.class);

    /**
     * The holder class creates the instance only when getInstance first touches it, and JVM class
     * initialisation makes that creation happen once, even under concurrent callers.
     */
    private static class InnerClass {
        private static final EbReportDataService instance = new EbReportDataService();
    }

    public static EbReportDataService getInstance() {
        return InnerClass.instance;
    }

    private EbReportDataService() {
    }


    /**
     * floatRowRangeMap is an output parameter: ranges reported by the command are added with
     * putAll, overwriting entries with the same key. Returns null when no task request is created
     * or no workbook is produced, and otherwise only the first workbook, even if the command
     * writes several.
     */
    public Workbook createWorkbook(DynamicObject rpaScheme, long entityId, String fileName, Map<Long, Map<Integer, String>> floatRowRangeMap) {
        List<ReportExportDataRequest> request = createReportExportDataRequestList(rpaScheme, entityId, fileName);

        ExportLogService instance = ExportLogService.getInstance();
        ReportExportTaskRequest reportExportTaskRequest = instance.createReportExportTaskRequest(request, 3600L);
        if (reportExportTaskRequest == null) {
            return null;
        }
        // The task's export log id, as a string, keys the timeout, which uses the same 3600 passed
        // when the task request was created.
        ExportExceptionHelper.getInstance().setTimeout(String.valueOf(reportExportTaskRequest.getExportLogId()), 3600);
        POIExportCommand exportCmd = new POIExportCommand(reportExportTaskRequest);
        List<Workbook> workbooks = exportCmd.writeToWorkbookV1(POIExportCallerEnum.RPA);

        Map<Long, Map<Integer, String>> wbFloatRowMap = exportCmd.getFloatRowRangeMap();
        if (MapUtils.isNotEmpty(wbFloatRowMap)) {
            floatRowRangeMap.putAll(wbFloatRowMap);
        }

        if (CollectionUtils.isNotEmpty(workbooks)) {
            return workbooks.get(0);
        }
        return null;
    }

    /**
     * Works like createWorkbook but returns report data keyed by Long instead of a workbook; null
     * means no task request was created, and float-row ranges are merged into the caller's map the
     * same way.
     */
    public Map<Long, Map<String, Object>> getReportData(DynamicObject rpaScheme, long entityId, String fileName, Map<Long, Map<Integer, String>> floatRowRangeMap) {
        List<ReportExportDataRequest> request = createReportExportDataRequestList(rpaScheme, entityId, fileName);
        ReportExportTaskRequest reportExportTaskRequest = ExportLogService.getInstance().createReportExportTaskRequest(request, 3600L);
        if (reportExportTaskRequest == null) {
            return null;
        }
        ExportExceptionHelper.getInstance().setTimeout(String.valueOf(reportExportTaskRequest.getExportLogId()), 3600);
        DataExportCommand dataExportCmd = new DataExportCommand(reportExportTaskRequest);
        Map<Long, Map<String, Object>> reportData = dataExportCmd.getReportData();

        Map<Long, Map<Integer, String>> floatRowMap = dataExportCmd.getFloatRowRangeMap();
        if (MapUtils.isNotEmpty(floatRowMap)) {
            floatRowRangeMap.putAll(floatRowMap);
        }
        return reportData;
    }

    /**
     * Reads the four dimension ids from the scheme's model, datatype, version and period
     * references and builds one request per distinct template in the entrytemplate rows. A
     * template with no report process, no quotes, or an empty first quote set is skipped without
     * error, so the list can be empty or shorter than the rows.
     */
    private List<ReportExportDataRequest> createReportExportDataRequestList(DynamicObject rpaScheme, long entityId, String fileName) {
        long modelId = rpaScheme.getLong("model.id");
        long dataTypeId = rpaScheme.getLong("datatype.id");
        long versionId = rpaScheme.getLong("version.id");
        long periodId = rpaScheme.getLong("period.id");
        DynamicObjectCollection templateList = (DynamicObjectCollection) rpaScheme.get("entrytemplate");
        // Collectors.toMap throws IllegalStateException on a repeated template id and
        // NullPointerException on a null template name, so each row needs a unique, named
        // template; iteration order is not guaranteed to follow row order.
        Map<Long, String> templateMap = templateList.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("template.id"), dy -> dy.getString("template.name")));

        List<ReportExportDataRequest> reportExportDataRequests = new ArrayList<>(16);
        for (Map.Entry<Long, String> entry : templateMap.entrySet()) {
            long templateId = entry.getKey();
            String sheetName = entry.getValue();
            ReportProcess reportProcess = ReportProcessServiceImpl.getInstance().getReportProcess(modelId, templateId, entityId, periodId, dataTypeId, versionId);
            if (reportProcess == null) {
                continue;
            }
            Long processId = reportProcess.getId();
            Map<ProcessTypeEnum, Set<ReportProcessQuote>> reportProcessQuote = ReportProcessQuoteService.getInstance().getReportProcessQuote(processId, modelId);
            if (MapUtils.isEmpty(reportProcessQuote)) {
                continue;
            }
            // only the first process type and its first quote are used
            Map.Entry<ProcessTypeEnum, Set<ReportProcessQuote>> first = reportProcessQuote.entrySet().iterator().next();
            Set<ReportProcessQuote> processQuotes = first.getValue();
            if (CollectionUtils.isEmpty(processQuotes)) {
                continue;
            }
            ProcessTypeEnum processType = first.getKey();
            // The first quote's getSourceId2 becomes the second process id in the request, next to
            // processId from the report process; the template name becomes the sheet name.
            long reportProcessId = processQuotes.iterator().next().getSourceId2();
            Map<String, String> pageDimMemberMap = getPageDefaultMember(modelId, templateId, entityId, dataTypeId, versionId, periodId);
            ReportExportDataRequest reportExportDataRequest = new ReportExportDataRequest(templateId, entityId, 0L, processId
                    , reportProcessId, processType, modelId, false, false
                    , pageDimMemberMap, fileName, sheetName, ReportExportTypeEnum.EXPORT_DATA, true);
            reportExportDataRequest.setShowDimName(true);
            reportExportDataRequests.add(reportExportDataRequest);
        }
        return reportExportDataRequests;
    }

    /**
     * Maps page-dimension number to member number. Only Entity, Version, DataType and BudgetPeriod
     * get a member, taken from the matching argument; any other page dimension keeps memberId 0
     * and is left out, as is any id that is not positive or has no member in the model cache. For
     * example, page dimensions Entity and Account with entityId 1001 yield one entry: Entity
     * mapped to the number of member 1001.
     */
    private Map<String, String> getPageDefaultMember(long modelId, long templateId, long entityId, long dataTypeId, long versionId, long periodId) {
        Map<String, String> pageDimMemberMap = new HashMap<>(16);
        Pair<ITemplateModel, String> pair = TemplateModelHelper.getTemplateModel(String.valueOf(templateId));
        // An unresolved template model returns the empty map, so the request carries no page
        // defaults instead of failing.
        if (pair == null) {
            return pageDimMemberMap;
        }
        ITemplateModel templateModel = pair.getLeft();
        if (templateModel == null) {
            return pageDimMemberMap;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        for (IPageDimensionEntry dimensionEntry : pagemembentry) {
            String number = dimensionEntry.getDimension().getNumber();
            long memberId = 0L;
            if (SysDimensionEnum.Entity.getNumber().equals(number)) {
                memberId = entityId;
            } else if (SysDimensionEnum.Version.getNumber().equals(number)) {
                memberId = versionId;
            } else if (SysDimensionEnum.DataType.getNumber().equals(number)) {
                memberId = dataTypeId;
            } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(number)) {
                memberId = periodId;
            }
            if (memberId > 0) {
                Member member = modelCache.getMember(number, memberId);
                if (member != null) {
                    pageDimMemberMap.put(number, member.getNumber());
                }
            }
        }
        return pageDimMemberMap;
    }

}
