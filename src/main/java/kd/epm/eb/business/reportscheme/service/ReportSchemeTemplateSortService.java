package kd.epm.eb.business.reportscheme.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报表分配方案（eb_schemeassign）上设置的模板顺序（分录 templatesort：template、seq）
 */
public class ReportSchemeTemplateSortService {

    private static final ReportSchemeTemplateSortService INSTANCE = new ReportSchemeTemplateSortService();

    public static ReportSchemeTemplateSortService getInstance() {
        return INSTANCE;
    }

    /** 方案中给定模板的顺序号：模板 id 到顺序；方案没有设置顺序时为空 */
    public Map<Long, Integer> getTemplateSortMap(Long schemeAssignId, Set<Long> templateIds) {
        Map<Long, Integer> sortMap = new HashMap<>(16);
        if (schemeAssignId == null || templateIds == null || templateIds.isEmpty()) {
            return sortMap;
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_schemeassign",
                "templatesort.template as template, templatesort.seq as seq",
                new QFilter[]{new QFilter("id", "=", schemeAssignId)})) {
            long templateId = row.getLong("template");
            if (templateIds.contains(templateId)) {
                sortMap.put(templateId, row.getInt("seq"));
            }
        }
        return sortMap;
    }
}
