package kd.epm.eb.formplugin.rulemanage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulemanage.action.RuleRangeJsAction;

/**
 * 规则管理界面：规则行在前端自定义控件（{@link #CUSTOM_CONTROL}）中编辑，其事件（事件名即处理方法名）
 * 交给 {@link RuleRangeJsAction} 处理，处理结果（ModelPojo）再调用前端方法更新；saveModelPojo 事件保存规则。
 */
public class RuleManagePlugin3 extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(RuleManagePlugin3.class);

    public static final String CUSTOM_CONTROL = "rulemanagecustom";

    private static final String RULE = "eb_bizruleset";

    @Override
    public void customEvent(CustomEventArgs args) {
        super.customEvent(args);
        if (!CUSTOM_CONTROL.equals(args.getKey())) {
            return;
        }
        if ("saveModelPojo".equals(args.getEventName())) {
            save(JsonUtils.readValue(JsonUtils.readTree(args.getEventArgs()).get("modelPojo"), ModelPojo.class));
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

    /** 保存规则：先做规则的范围与函数检查，每行一条业务规则（eb_bizruleset，公式为规则行的 JSON） */
    private void save(ModelPojo modelPojo) {
        RuleJsUtils.checkScopeOfMember(modelPojo);
        RuleJsUtils.checkYearValueDimContainLeftDataSet(modelPojo);
        RuleJsUtils.checkDifferentDataSetFunc(modelPojo);
        List<DynamicObject> rules = new ArrayList<>(modelPojo.getRuleManageRowPojoList().size());
        for (RuleManageRowPojo row : modelPojo.getRuleManageRowPojoList()) {
            Long id = ObjUtils.getLong(row.getIdString());
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(id, RULE);
            if (rule == null) {
                rule = BusinessDataServiceHelper.newDynamicObject(RULE);
                rule.set("id", id);
            }
            rule.set("number", row.getNumberString());
            rule.set("status", Boolean.TRUE.equals(row.getEnableBoolean()) ? "1" : "0");
            rule.set("model", ObjUtils.getLong(row.getModelIdLongString()));
            rule.set("bizctrlrange", ObjUtils.getLong(row.getBusinessModelIdLongString()));
            rule.set("formula", JsonUtils.getJsonString(row));
            rules.add(rule);
        }
        SaveServiceHelper.save(rules.toArray(new DynamicObject[0]));
        RuleGraphService.getInstance().updateGraphByModel(getModelId());
        getView().showSuccessNotification(ResManager.loadKDString("保存成功", "RuleManagePlugin3_0", "epm-eb-formplugin"));
    }
}
