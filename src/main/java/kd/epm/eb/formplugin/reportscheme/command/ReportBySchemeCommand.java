package kd.epm.eb.formplugin.reportscheme.command;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 按方案编制报表页面上的命令：执行时取插件的页面与页面缓存
 */
public abstract class ReportBySchemeCommand {

    protected IFormView formView;
    protected IPageCache pageCache;

    public abstract void doExecute(IReportBySchemePlugin formPlugin);

    public final void execute(IReportBySchemePlugin formPlugin) {
        this.formView = formPlugin.getView();
        this.pageCache = formView.getPageCache();
        doExecute(formPlugin);
    }
}
