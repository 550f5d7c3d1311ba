package kd.epm.eb.common.tree.templatecatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按体系的模板目录（eb_templatecatalog）建目录树
 */
public class TemplateCataLogTreeBuilder {

    private static final Log log = LogFactory.getLog(TemplateCataLogTreeBuilder.class);

    /** 目录式树节点的创建：id、名称、编码及上级节点（根为 null） */
    public interface NodeFactory<N extends TemplateCataLogTree> {
        N create(Long id, String name, String number, N parent);
    }

    /**
     * 体系的模板目录树，返回根目录（上级为空的目录）；目录按 sequence 排序
     *
     * @param caller 调用方（记日志用）
     */
    public static TemplateCataLogTree getTemplateCataTree(Long modelId, String caller) {
        DynamicObjectCollection catalogs = QueryServiceHelper.query("eb_templatecatalog", "id,number,name,parent.id",
                new QFilter("model", "=", modelId).toArray(), "sequence");
        TemplateCataLogTree root = buildTree(catalogs, TemplateCataLogTree::new);
        log.info(caller + " template catalog tree of model " + modelId + ": " + catalogs.size() + " catalogs");
        return root;
    }

    /**
     * 行（id、number、name、parent.id）按上级挂成树，同级按行的顺序；返回第一个上级为空的行的节点，没有时为 null
     */
    public static <N extends TemplateCataLogTree> N buildTree(DynamicObjectCollection rows, NodeFactory<N> factory) {
        Map<Long, List<DynamicObject>> byParent = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            byParent.computeIfAbsent(row.getLong("parent.id"), k -> new ArrayList<>()).add(row);
        }
        List<DynamicObject> roots = byParent.get(0L);
        return roots == null ? null : add(roots.get(0), null, byParent, factory);
    }

    private static <N extends TemplateCataLogTree> N add(DynamicObject row, N parent, Map<Long, List<DynamicObject>> byParent,
                                                         NodeFactory<N> factory) {
        N node = factory.create(row.getLong("id"), row.getString("name"), row.getString("number"), parent);
        for (DynamicObject child : byParent.getOrDefault(node.getId(), Collections.emptyList())) {
            add(child, node, byParent, factory);
        }
        return node;
    }
}
