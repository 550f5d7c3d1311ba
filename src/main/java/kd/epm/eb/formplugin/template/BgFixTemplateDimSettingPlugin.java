package kd.epm.eb.formplugin.template;

import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * 固定表模板的维度设置：模板模型同预算模板维度设置，由参数 TemplateModel、templateId 传入
 */
public class BgFixTemplateDimSettingPlugin extends AbstractFormPlugin {

    public ITemplateModel getTemplateModel() {
        return BgTemplatePartitionSettingPlugin.readTemplateModel(getView());
    }
}
