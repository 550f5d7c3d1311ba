package kd.epm.eb.formplugin.task.command;

import kd.bos.form.plugin.IFormPlugin;

/**
 * 任务执行页面（我的任务、报表编制）的插件：提交、撤回等命令在其上弹出确认、接收回调。
 */
public interface IBgTaskExecutePlugin extends IFormPlugin {
}
