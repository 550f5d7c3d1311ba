package kd.epm.eb.formplugin.rulebatch;

import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.formplugin.rulemanage.action.RuleJsAction;

/**
 * 规则批量包界面前端（自定义控件）事件的处理
 */
public abstract class RuleBatchJsAction extends RuleJsAction {

    protected RuleBatchJsAction(RuleBatchPlugin plugin, CustomEventArgs args) {
        super(plugin, args, RuleBatchPlugin.CUSTOM_CONTROL);
    }
}
