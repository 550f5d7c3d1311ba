package kd.epm.eb.formplugin.template;

import kd.bos.mvc.list.ListDataProvider;

/**
 * 模板列表（eb_templateentity）的数据：列表实体中通过过滤条件的模板。主子体系的模板列表在此之上标记同步信息与用户的选择。
 */
public class TemplateListDataProvider extends ListDataProvider {
}
