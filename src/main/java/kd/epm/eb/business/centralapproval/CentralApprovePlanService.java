package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.centralapproval.entity.ApprovePlanDto;

/**
 * 集中审批方案（eb_approveplan，分录 entryentity 引用归口方案 centralscheme）
 */
public class CentralApprovePlanService {

    private static final String PLAN = "eb_approveplan";

    private static final CentralApprovePlanService INSTANCE = new CentralApprovePlanService();

    public static CentralApprovePlanService getInstance() {
        return INSTANCE;
    }

    /** 体系下被审批方案引用的归口方案：归口方案编码 -> 引用它的审批方案编码 */
    public Map<String, Set<String>> getQuotedCentralSchemeNumbers(Long modelId) {
        Map<String, Set<String>> quoted = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(PLAN, "number,entryentity.centralscheme.number as scheme",
                new QFilter("model", "=", modelId).toArray())) {
            String scheme = row.getString("scheme");
            if (scheme != null && !scheme.isEmpty()) {
                quoted.computeIfAbsent(scheme, k -> new HashSet<>(4)).add(row.getString("number"));
            }
        }
        return quoted;
    }

    /** 引用该归口方案的审批方案 */
    public List<ApprovePlanDto> getApprovePlanByCentralPlanIds(Long centralSchemeId, Long modelId) {
        QFilter filter = new QFilter("model", "=", modelId).and("entryentity.centralscheme", "=", centralSchemeId);
        List<ApprovePlanDto> plans = new ArrayList<>(4);
        Set<String> seen = new HashSet<>(4);
        for (DynamicObject row : QueryServiceHelper.query(PLAN, "number,name", filter.toArray())) {
            if (seen.add(row.getString("number"))) {
                plans.add(new ApprovePlanDto(row.getString("number"), row.getString("name")));
            }
        }
        return plans;
    }
}
