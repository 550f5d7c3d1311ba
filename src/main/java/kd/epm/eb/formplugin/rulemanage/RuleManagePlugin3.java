package kd.epm.eb.formplugin.rulemanage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulemanage.action.RuleRangeJsAction;

/**
 * 规则管理界面：规则行在前端自定义控件（{@link #CUSTOM_CONTROL}）中编辑，其事件（事件名即处理方法名）
 * 交给 {@link RuleRangeJsAction} 处理，处理结果（ModelPojo）再调用前端方法更新。
 */
public class RuleManagePlugin3 extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(RuleManagePlugin3.class);

    public static final String CUSTOM_CONTROL = "rulemanagecustom";

    @Override
    public void customEvent(CustomEventArgs args) {
        super.customEvent(args);
        if (!CUSTOM_CONTROL.equals(args.getKey())) {
            return;
        }
        try {
            Method method = RuleRangeJsAction.class.getMethod(args.getEventName());
            method.invoke(new RuleRangeJsAction(this, args));
        } catch (NoSuchMethodException e) {
            log.info("RuleManagePlugin3: no action " + args.getEventName());
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        RuleRangeJsAction action = new RuleRangeJsAction(this, null);
        if ("rangeDimForRuleRow".equals(evt.getActionId()) && evt.getReturnData() instanceof ListSelectedRowCollection) {
            action.rangeDimForRuleRow((ListSelectedRowCollection) evt.getReturnData());
        } else if ("backRangeDimMember".equals(evt.getActionId())) {
            action.backRangeDimMember(evt);
        }
    }
}
