package kd.epm.eb.formplugin.rulemanage.action;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;

/**
 * 规则编辑界面前端（自定义控件）事件的处理：一个事件名对应子类的一个同名方法，args 为事件参数
 */
public abstract class RuleJsAction {

    private final AbstractFormPlugin plugin;

    protected final CustomEventArgs args;

    private final String customControlKey;

    protected RuleJsAction(RuleManagePlugin3 plugin, CustomEventArgs args) {
        this(plugin, args, RuleManagePlugin3.CUSTOM_CONTROL);
    }

    protected RuleJsAction(AbstractFormPlugin plugin, CustomEventArgs args, String customControlKey) {
        this.plugin = plugin;
        this.args = args;
        this.customControlKey = customControlKey;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public IFormView getView() {
        return plugin.getView();
    }

    public IPageCache getPageCache() {
        return getView().getPageCache();
    }

    public CustomControl getCustomControl() {
        return getView().getControl(customControlKey);
    }
}
