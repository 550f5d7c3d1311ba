package kd.epm.eb.formplugin.template;

/**
 * 固定表模板的维度设置：同预算模板维度（分区）设置，模板模型由参数 TemplateModel、templateId 传入
 */
public class BgFixTemplateDimSettingPlugin extends BgTemplatePartitionSettingPlugin {
}
