package kd.epm.eb.spread.baseplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 报表处理插件的基类：任务执行、报表编制页面按报表类型（固定表、动态表）取来处理当前报表，共用其视图与页面缓存
 */
public abstract class AbstractReportPlugin extends AbstractFormPlugin {
}
