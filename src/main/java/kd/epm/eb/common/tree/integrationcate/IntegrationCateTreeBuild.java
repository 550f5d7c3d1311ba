package kd.epm.eb.common.tree.integrationcate;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;

/**
 * 按体系的集成方案分类（eb_rpa_integration_cate）建分类树，返回根分类（上级为空）
 */
public class IntegrationCateTreeBuild {

    public static IntegrationCateTree getIntegrationCateTree(Long modelId) {
        return TemplateCataLogTreeBuilder.buildTree(QueryServiceHelper.query("eb_rpa_integration_cate", "id,number,name,parent.id",
                new QFilter("model", "=", modelId).toArray(), "number"), IntegrationCateTree::new);
    }
}
