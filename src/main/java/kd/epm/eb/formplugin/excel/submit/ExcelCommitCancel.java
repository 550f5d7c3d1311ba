package kd.epm.eb.formplugin.excel.submit;

import kd.epm.eb.formplugin.approveBill.CommitCancel;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

/**
 * excel中撤回提交：提示由 excel 的视图写入返回容器
 */
public class ExcelCommitCancel extends CommitCancel {

    public ExcelCommitCancel(IBgTaskExecutePlugin formPlugin) {
        super(formPlugin);
    }
}
