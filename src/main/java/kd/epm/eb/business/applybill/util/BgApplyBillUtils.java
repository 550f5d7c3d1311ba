package kd.epm.eb.business.applybill.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预算申报的公共查询
 */
public class BgApplyBillUtils {

    private static final BgApplyBillUtils INSTANCE = new BgApplyBillUtils();

    public static BgApplyBillUtils getInstance() {
        return INSTANCE;
    }

    /** 申报方案（eb_applyscheme，分录 entryentity：组织 org、申报模板 template）分给组织的申报模板 */
    public Set<Long> getTemplateByOrg(Long orgId, Long schemeId, Long modelId) {
        QFilter filter = new QFilter("id", "=", schemeId).and("model", "=", modelId).and("entryentity.org", "=", orgId);
        Set<Long> templates = new LinkedHashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query("eb_applyscheme", "entryentity.template as template",
                filter.toArray())) {
            templates.add(row.getLong("template"));
        }
        return templates;
    }
}
