package kd.epm.eb.common.tree.templatecatalog;

import java.util.HashMap;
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

    /**
     * 体系的模板目录树，返回根目录（上级为空的目录）；目录按 sequence 排序
     *
     * @param caller 调用方（记日志用）
     */
    public static TemplateCataLogTree getTemplateCataTree(Long modelId, String caller) {
        DynamicObjectCollection catalogs = QueryServiceHelper.query("eb_templatecatalog", "id,number,name,parent.id",
                new QFilter("model", "=", modelId).toArray(), "sequence");
        Map<Long, TemplateCataLogTree> nodes = new HashMap<>(catalogs.size());
        TemplateCataLogTree root = null;
        // 上级先于下级建立：反复扫描直到不再有新节点
        boolean added = true;
        while (added) {
            added = false;
            for (DynamicObject catalog : catalogs) {
                long id = catalog.getLong("id");
                long parentId = catalog.getLong("parent.id");
                if (nodes.containsKey(id) || parentId != 0L && !nodes.containsKey(parentId)) {
                    continue;
                }
                TemplateCataLogTree node = new TemplateCataLogTree(id, catalog.getString("name"), catalog.getString("number"),
                        nodes.get(parentId));
                nodes.put(id, node);
                if (parentId == 0L && root == null) {
                    root = node;
                }
                added = true;
            }
        }
        log.info(caller + " template catalog tree of model " + modelId + ": " + nodes.size() + " catalogs");
        return root;
    }
}
