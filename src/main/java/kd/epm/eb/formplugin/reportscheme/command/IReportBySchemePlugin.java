package kd.epm.eb.formplugin.reportscheme.command;

import kd.bos.form.plugin.IFormPlugin;

/**
 * 按方案编制报表页面的插件：命令在它的页面上执行，并调用它的按钮处理（如保存 btn_save）
 */
public interface IReportBySchemePlugin extends IFormPlugin {
}
