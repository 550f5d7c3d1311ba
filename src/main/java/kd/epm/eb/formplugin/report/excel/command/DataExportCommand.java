package kd.epm.eb.formplugin.report.excel.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.formplugin.excel.formula.ExcelFormula;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 报表数据的引出：按模板的行、列切片，在页面维与隐藏维成员下从模板数据集的多维库取数，排成报表的行
 * （首行为列头，首列为行头）。浮动区域按其浮动维度在多维库中有数的明细成员逐行放在固定行之后，
 * 其行范围（从 1 起，"起~止"）按模板、浮动区域序号记下。
 */
public class DataExportCommand {

    private static final Log log = LogFactory.getLog(DataExportCommand.class);

    protected final ReportExportTaskRequest taskRequest;
    /** 模板 id -> 浮动区域序号 -> 行范围 */
    private final Map<Long, Map<Integer, String>> floatRowRangeMap = new HashMap<>(16);
    private EbSpreadManager spreadManager;

    public DataExportCommand(ReportExportTaskRequest taskRequest) {
        this.taskRequest = taskRequest;
    }

    /** 模板 id -> 单元格（"行#列"，行从 0 起，列为字母）-> 值 */
    public Map<Long, Map<String, Object>> getReportData() {
        Map<Long, Map<String, Object>> reportData = new HashMap<>(16);
        for (ReportExportDataRequest request : taskRequest.getDataRequests()) {
            List<List<Object>> rows = buildRows(request);
            Map<String, Object> cells = new HashMap<>(64);
            for (int r = 0; r < rows.size(); r++) {
                for (int c = 0; c < rows.get(r).size(); c++) {
                    if (rows.get(r).get(c) != null) {
                        cells.put(r + "#" + ExcelUtils.int2pos(c), rows.get(r).get(c));
                    }
                }
            }
            reportData.put(request.getTemplateId(), cells);
        }
        return reportData;
    }

    public Map<Long, Map<Integer, String>> getFloatRowRangeMap() {
        return floatRowRangeMap;
    }

    /** 最近取数的报表的表格：各行、列的成员与数据区域 */
    public EbSpreadManager getSpreadManager() {
        return spreadManager;
    }

    /** 一张报表各行的单元格值；模板没有模型时没有行 */
    protected List<List<Object>> buildRows(ReportExportDataRequest request) {
        ExportExceptionHelper.getInstance().judgeExportCancel(taskRequest.getExportLogId());
        List<List<Object>> rows = new ArrayList<>(16);
        long templateId = request.getTemplateId();
        Pair<ITemplateModel, String> pair = TemplateModelHelper.getTemplateModel(String.valueOf(templateId));
        if (pair == null || pair.getLeft() == null) {
            log.info("report export: template " + templateId + " has no model");
            return rows;
        }
        ReportContext report = new ReportContext(request, pair.getLeft());
        spreadManager = new EbSpreadManager(pair.getLeft(), report.modelCache);
        List<Map<String, String>> cols = spreadManager.getColMembers();
        List<Object> head = new ArrayList<>(cols.size() + 1);
        head.add(null);
        cols.forEach(col -> head.add(report.label(col)));
        rows.add(head);
        List<Map<String, String>> rowMembers = spreadManager.getRowMembers();
        for (Map<String, String> row : rowMembers) {
            rows.add(report.dataRow(row, cols));
        }
        int floatIndex = 0;
        for (IMultiAreaSetting area : pair.getLeft().getAreaRanges()) {
            String floatDim = area.getFloatDimNumber();
            if (floatDim == null) {
                continue;
            }
            int start = rows.size() + 1;
            for (String member : report.floatMembers(floatDim)) {
                Map<String, String> row = new HashMap<>(2);
                row.put(floatDim, member);
                rowMembers.add(row);
                rows.add(report.dataRow(row, cols));
            }
            if (rows.size() >= start) {
                floatRowRangeMap.computeIfAbsent(templateId, k -> new HashMap<>(4)).put(floatIndex, start + "~" + rows.size());
            }
            floatIndex++;
        }
        return rows;
    }

    /** 一张报表的取数范围：体系、数据集、维度视图，页面维与隐藏维成员 */
    private static class ReportContext {
        private final ReportExportDataRequest request;
        private final IModelCacheHelper modelCache;
        private final Map<String, Long> views;
        private final Long datasetId;
        private final Map<String, String> context = new HashMap<>(16);

        ReportContext(ReportExportDataRequest request, ITemplateModel template) {
            this.request = request;
            this.modelCache = ModelCacheContext.getOrCreate(request.getModelId());
            this.views = template.getDimemsionViews();
            DynamicObject row = QueryServiceHelper.queryOne("eb_templateentity", "dataset",
                    new QFilter("id", "=", request.getTemplateId()).toArray());
            this.datasetId = row.getLong("dataset");
            for (IViewPointDimensionEntry entry : template.getViewpointmembentry()) {
                if (entry.getDimension() != null && entry.getMember() != null) {
                    context.put(entry.getDimension().getNumber(), entry.getMember().getNumber());
                }
            }
            context.putAll(request.getPageDimMemberMap());
        }

        /** 行头或列头：各成员的名称（或编码），以 / 分隔 */
        String label(Map<String, String> members) {
            List<String> texts = new ArrayList<>(members.size());
            members.forEach((dim, number) -> {
                Member member = modelCache.getMember(dim, views.get(dim), number);
                texts.add(member != null && request.isShowDimName() ? member.getName() : number);
            });
            return String.join("/", texts);
        }

        /** 一行：行头，及各列在行、列成员下的值 */
        List<Object> dataRow(Map<String, String> rowMembers, List<Map<String, String>> cols) {
            List<Object> row = new ArrayList<>(cols.size() + 1);
            row.add(label(rowMembers));
            for (Map<String, String> col : cols) {
                Map<String, String> members = new HashMap<>(context);
                members.putAll(rowMembers);
                members.putAll(col);
                row.add(ExcelFormula.sum(request.getModelId(), datasetId, members));
            }
            return row;
        }

        /** 浮动维度在页面维、隐藏维成员下有数的明细成员，依成员顺序 */
        List<String> floatMembers(String floatDim) {
            List<Member> leaves = modelCache.getMembers(views.get(floatDim), floatDim, true);
            Map<String, List<String>> query = new HashMap<>(16);
            context.forEach((dim, number) -> query.put(dim, Collections.singletonList(number)));
            List<String> numbers = new ArrayList<>(leaves.size());
            leaves.forEach(m -> numbers.add(m.getNumber()));
            query.put(floatDim, numbers);
            Set<String> withData = new HashSet<>(16);
            for (BGCell cell : ShrekOlapServiceHelper.queryData(request.getModelId(), datasetId, query)) {
                withData.add(cell.getMemberMap().get(floatDim));
            }
            numbers.retainAll(withData);
            return numbers;
        }
    }
}
