package kd.epm.eb.common.tree.integrationcate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按体系的集成方案分类（eb_rpa_integration_cate）建分类树，返回根分类（上级为空）
 */
public class IntegrationCateTreeBuild {

    public static IntegrationCateTree getIntegrationCateTree(Long modelId) {
        Map<Long, List<DynamicObject>> byParent = new HashMap<>(16);
        for (DynamicObject cate : QueryServiceHelper.query("eb_rpa_integration_cate", "id,number,name,parent.id",
                new QFilter("model", "=", modelId).toArray(), "number")) {
            byParent.computeIfAbsent(cate.getLong("parent.id"), k -> new ArrayList<>()).add(cate);
        }
        List<DynamicObject> roots = byParent.get(0L);
        return roots == null ? null : add(roots.get(0), null, byParent);
    }

    private static IntegrationCateTree add(DynamicObject cate, IntegrationCateTree parent, Map<Long, List<DynamicObject>> byParent) {
        IntegrationCateTree node = new IntegrationCateTree(cate.getLong("id"), cate.getString("name"), cate.getString("number"), parent);
        for (DynamicObject child : byParent.getOrDefault(node.getId(), new ArrayList<>())) {
            add(child, node, byParent);
        }
        return node;
    }
}
