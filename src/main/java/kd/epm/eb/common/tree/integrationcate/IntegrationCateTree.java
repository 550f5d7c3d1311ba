package kd.epm.eb.common.tree.integrationcate;

import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;

/**
 * 集成方案分类树的节点（eb_rpa_integration_cate），data 为分类编码
 */
public class IntegrationCateTree extends TemplateCataLogTree {

    private static final long serialVersionUID = 1L;

    IntegrationCateTree(Long id, String name, String number, IntegrationCateTree parent) {
        super(id, name, number, parent);
    }
}
