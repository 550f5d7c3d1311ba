package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 报表方案的报表管理范围：方案 eb_rptscheme 的分录 rangeentry 中每行为一个模板（template）分配的组织（entity）及范围
 * （range，RangeEnum 的 index，空或“仅自身”表示只含该组织）。
 */
public class TemplateEntityPermHelper {

    private static final Log log = LogFactory.getLog(TemplateEntityPermHelper.class);

    private static final String SCHEME = "eb_rptscheme";
    private static final String FIELDS = "rangeentry.template,rangeentry.entity,rangeentry.range";

    /** 模板 -> 分配的组织：只含自身时为组织 id（Long），否则为“组织id#范围”（String） */
    public Map<Long, Set<Object>> getTemplateEntityRangeMap(Long schemeId) {
        Map<Long, Set<Object>> result = new HashMap<>(16);
        for (DynamicObject row : queryRange(schemeId)) {
            long templateId = row.getLong("rangeentry.template");
            long entityId = row.getLong("rangeentry.entity");
            if (templateId == 0L || entityId == 0L) {
                continue;
            }
            int range = row.getInt("rangeentry.range");
            Object entityRange = range == 0 || range == RangeEnum.ONLY.getIndex() ? (Object) entityId : entityId + "#" + range;
            result.computeIfAbsent(templateId, k -> new LinkedHashSet<>(8)).add(entityRange);
        }
        return result;
    }

    /** 方案报表管理范围中的模板 */
    public Set<Long> getTemplatePermInScheme(Long schemeId) {
        Set<Long> result = new LinkedHashSet<>(16);
        for (DynamicObject row : queryRange(schemeId)) {
            long templateId = row.getLong("rangeentry.template");
            if (templateId != 0L) {
                result.add(templateId);
            }
        }
        return result;
    }

    /** 方案报表管理范围中的组织（按范围展开为组织视图中的成员） */
    public Set<Long> getEntityPermInScheme(Long schemeId, IModelCacheHelper modelCacheHelper, Long entityViewId) {
        Set<Long> result = new LinkedHashSet<>(16);
        String entityDim = SysDimensionEnum.Entity.getNumber();
        for (DynamicObject row : queryRange(schemeId)) {
            long entityId = row.getLong("rangeentry.entity");
            if (entityId == 0L) {
                continue;
            }
            int range = row.getInt("rangeentry.range");
            if (range == 0 || range == RangeEnum.ONLY.getIndex() || modelCacheHelper == null) {
                result.add(entityId);
                continue;
            }
            Member member = modelCacheHelper.getMember(entityDim, entityViewId, entityId);
            if (member == null) {
                continue;
            }
            List<Member> members = modelCacheHelper.getMember(entityDim, entityViewId, member.getNumber(), range);
            if (members != null) {
                for (Member m : members) {
                    result.add(m.getId());
                }
            }
        }
        return result;
    }

    private List<DynamicObject> queryRange(Long schemeId) {
        if (IDUtils.isNull(schemeId)) {
            return new java.util.ArrayList<>(0);
        }
        List<DynamicObject> rows = QueryServiceHelper.query(SCHEME, FIELDS, new QFilter[]{new QFilter("id", "=", schemeId)});
        log.debug("report range rows of scheme " + schemeId + ": " + rows.size());
        return rows;
    }
}
