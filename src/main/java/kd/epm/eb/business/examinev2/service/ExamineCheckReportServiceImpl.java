package kd.epm.eb.business.examinev2.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportExportV1;

/**
 * 勾稽检查报告（eb_examinecheckreport）的查询
 */
public class ExamineCheckReportServiceImpl {

    private static final ExamineCheckReportServiceImpl INSTANCE = new ExamineCheckReportServiceImpl();

    private static final String FIELDS = "id,status,influence,examine,leftvalue,symbol,rightvalue,entity,period,account,"
            + "dimrange,template,remark,annotator,annotatetime,examinetime";

    public static ExamineCheckReportServiceImpl getInstance() {
        return INSTANCE;
    }

    /** 检查报告行（引出用），按 ids 的顺序；已删除的不在其中 */
    public List<ExamineCheckReportExportV1> queryCheckReportNew(List<Long> ids) {
        List<ExamineCheckReportExportV1> reports = new ArrayList<>(ids == null ? 0 : ids.size());
        if (ids == null || ids.isEmpty()) {
            return reports;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("eb_examinecheckreport", FIELDS,
                new QFilter[]{new QFilter("id", "in", ids)});
        Map<Long, DynamicObject> rowsById = new HashMap<>(rows.length);
        for (DynamicObject row : rows) {
            rowsById.put(row.getLong("id"), row);
        }
        for (Long id : ids) {
            DynamicObject row = rowsById.get(id);
            if (row != null) {
                reports.add(new ExamineCheckReportExportV1(row));
            }
        }
        return reports;
    }
}
