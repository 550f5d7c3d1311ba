package kd.epm.eb.common.cache.control;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预算控制用到的缓存：体系下启用的归口管控方案（eb_centralized_entity）
 */
public class BgControlCache {

    private static final Map<Long, Set<Long>> CENTRALIZED = new ConcurrentHashMap<>(4);

    private BgControlCache() {
    }

    /** 体系下启用的归口管控方案 id */
    public static Set<Long> getCentralized(Long modelId) {
        return CENTRALIZED.computeIfAbsent(modelId, id -> {
            Set<Long> ids = new HashSet<>(8);
            QFilter filter = new QFilter("model", "=", id).and("status", "=", true);
            for (DynamicObject row : QueryServiceHelper.query("eb_centralized_entity", "id", filter.toArray())) {
                ids.add(row.getLong("id"));
            }
            return ids;
        });
    }

    /** 方案变动后清除，下次重新读取 */
    public static void clearCentralized(Long modelId) {
        CENTRALIZED.remove(modelId);
    }
}
