package kd.epm.eb.formplugin.rulebatch;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.CustomEventArgs;

/**
 * 规则批量包界面前端（自定义控件）事件的处理：args 为事件参数
 */
public abstract class RuleBatchJsAction {

    private final RuleBatchPlugin plugin;

    protected final CustomEventArgs args;

    protected RuleBatchJsAction(RuleBatchPlugin plugin, CustomEventArgs args) {
        this.plugin = plugin;
        this.args = args;
    }

    public RuleBatchPlugin getPlugin() {
        return plugin;
    }

    public IFormView getView() {
        return plugin.getView();
    }

    public IPageCache getPageCache() {
        return getView().getPageCache();
    }

    public CustomControl getCustomControl() {
        return getView().getControl(RuleBatchPlugin.CUSTOM_CONTROL);
    }
}
