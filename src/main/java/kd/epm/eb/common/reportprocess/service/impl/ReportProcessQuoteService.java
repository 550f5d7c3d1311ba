package kd.epm.eb.common.reportprocess.service.impl;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;

/**
 * 报表流程的引用（eb_reportprocessquote：reportprocess、model、sourcetype 为 ProcessTypeEnum 的 index、sourceid1、sourceid2）
 */
public class ReportProcessQuoteService {

    private static final ReportProcessQuoteService INSTANCE = new ReportProcessQuoteService();

    public static ReportProcessQuoteService getInstance() {
        return INSTANCE;
    }

    /** 报表流程的引用，按引用方类型（按 ProcessTypeEnum 的顺序）分组 */
    public Map<ProcessTypeEnum, Set<ReportProcessQuote>> getReportProcessQuote(Long processId, Long modelId) {
        QFilter filter = new QFilter("reportprocess", "=", processId).and("model", "=", modelId);
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> result = new EnumMap<>(ProcessTypeEnum.class);
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocessquote", "sourcetype,sourceid1,sourceid2",
                filter.toArray(), "id")) {
            for (ProcessTypeEnum type : ProcessTypeEnum.values()) {
                if (type.getIndex().equals(row.getString("sourcetype"))) {
                    result.computeIfAbsent(type, t -> new LinkedHashSet<>(4))
                            .add(new ReportProcessQuote(row.getLong("sourceid1"), row.getLong("sourceid2")));
                }
            }
        }
        return result;
    }
}
