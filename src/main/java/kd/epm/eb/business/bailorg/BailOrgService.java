package kd.epm.eb.business.bailorg;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 归口组织：预算组织（成员）默认的归口组织，取自体系的归口关系 eb_bailorg（model、entity、bailorg、isdefault）
 */
public class BailOrgService {

    private static final BailOrgService INSTANCE = new BailOrgService();

    public static BailOrgService getInstance() {
        return INSTANCE;
    }

    /** 各组织成员编码的默认归口组织 id；没有的不在结果中 */
    public Map<String, Long> getDefaultBailOrgIds(long modelId, Set<String> entityNumbers) {
        Map<String, Long> result = new HashMap<>(entityNumbers.size());
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("entity.number", "in", entityNumbers))
                .and(new QFilter("isdefault", "=", true));
        for (DynamicObject row : QueryServiceHelper.query("eb_bailorg", "entity.number,bailorg.id", filter.toArray())) {
            result.put(row.getString("entity.number"), row.getLong("bailorg.id"));
        }
        return result;
    }
}
