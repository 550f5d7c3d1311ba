package kd.epm.eb.formplugin.rulebatch;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;

/**
 * 规则批量包界面（eb_rulebatch）：按 {@link OpenRuleBatchPojo} 新增、打开或复制批量包。规则行在前端自定义控件
 * （{@link #CUSTOM_CONTROL}）中编辑，其范围事件交给 {@link RuleBatchRangeJsAction}；saveModelPojo 事件把编码、名称、
 * 数据集和前端的规则（ModelPojo）保存为批量包。
 */
public class RuleBatchPlugin extends AbstractFormPlugin {

    public static final String CUSTOM_CONTROL = "rulebatchcustom";

    /** 前端事件名 -> 处理方法（同名的不列） */
    private static final Map<String, String> ACTIONS = new HashMap<>(4);

    static {
        ACTIONS.put("add_individual_dimension", "showDimForRuleRow");
        ACTIONS.put("deleteIndividualRuleRangePojo", "deleteRuleRangPojo");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OpenRuleBatchPojo open = JsonUtils.readValue((String) getCustomFormParam(OpenRuleBatchPojo.class.getName()), OpenRuleBatchPojo.class);
        RuleBatchPlanPojo plan = new RuleBatchPlanPojo();
        plan.setModelIdLong(open.getModelIdLong());
        if (!OpenRuleBatchPojoTypeEnum.NEW.name().equals(open.getTypeString())) {
            DynamicObject batch = BusinessDataServiceHelper.loadSingle(open.getRuleBatchIdLong(), RuleBatchUtils.FORM_ID);
            plan.setModelIdLong(batch.getLong("model.id"));
            plan.setDatasetIdLong(batch.getLong("dataset"));
            ModelPojo modelPojo = JsonUtils.readValue(batch.getString("rules"), ModelPojo.class);
            plan.setRuleBatchPlanRowPojoList(modelPojo.getRuleManageRowPojoList());
            CacheUtils.put(getPageCache(), plan);
            getModel().setValue("dataset", batch.getLong("dataset"));
            if (OpenRuleBatchPojoTypeEnum.OPEN.name().equals(open.getTypeString())) {
                getPageCache().put("ruleBatchId", String.valueOf(batch.getPkValue()));
                getModel().setValue("number", batch.getString("number"));
                getModel().setValue("name", batch.getString("name"));
            }
            RuleJsUtils.invokeCustom(getControl(CUSTOM_CONTROL), "updateModelPojo", modelPojo);
        } else {
            CacheUtils.put(getPageCache(), plan);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("dataset".equals(e.getProperty().getName())) {
            RuleBatchPlanPojo plan = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
            plan.setDatasetIdLong(ObjUtils.getLong(e.getChangeSet()[0].getNewValue()));
            CacheUtils.put(getPageCache(), plan);
        }
    }

    @Override
    public void customEvent(CustomEventArgs args) {
        super.customEvent(args);
        if (!CUSTOM_CONTROL.equals(args.getKey())) {
            return;
        }
        if ("saveModelPojo".equals(args.getEventName())) {
            save(JsonUtils.readTree(args.getEventArgs()).get("modelPojo"));
            return;
        }
        RuleBatchRangeJsAction action = new RuleBatchRangeJsAction(this, args);
        try {
            action.getClass().getMethod(ACTIONS.getOrDefault(args.getEventName(), args.getEventName())).invoke(action);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no rule batch action " + args.getEventName(), e);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        RuleBatchRangeJsAction action = new RuleBatchRangeJsAction(this, null);
        if (("rangeDimForRuleRow".equals(evt.getActionId()) || "add_individual_dimension".equals(evt.getActionId()))
                && evt.getReturnData() instanceof ListSelectedRowCollection) {
            action.rangeDimForRuleRow((ListSelectedRowCollection) evt.getReturnData());
        } else if ("backRangeDimMember".equals(evt.getActionId())) {
            action.backRangeDimMember(evt);
        }
    }

    /** 保存批量包：编码、名称、数据集必填；打开的批量包改写，新增、复制的新建 */
    private void save(JsonNode modelPojo) {
        String number = getModel().getDataEntity().getString("number");
        String name = getModel().getDataEntity().getString("name");
        RuleBatchPlanPojo plan = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
        if (StringUtils.isEmpty(number) || StringUtils.isEmpty(name) || IDUtils.isEmptyLong(plan.getDatasetIdLong())) {
            getView().showTipNotification(ResManager.loadKDString("请填写编码、名称和数据集。", "RuleBatchPlugin_0", "epm-eb-formplugin"));
            return;
        }
        String id = getPageCache().get("ruleBatchId");
        DynamicObject batch = id == null ? BusinessDataServiceHelper.newDynamicObject(RuleBatchUtils.FORM_ID)
                : BusinessDataServiceHelper.loadSingle(Long.valueOf(id), RuleBatchUtils.FORM_ID);
        batch.set("number", number);
        batch.set("name", name);
        batch.set("model", BusinessDataServiceHelper.loadSingle(plan.getModelIdLong(), "epm_model"));
        batch.set("dataset", plan.getDatasetIdLong());
        batch.set("rules", modelPojo.toString());
        SaveServiceHelper.save(new DynamicObject[]{batch});
        getPageCache().put("ruleBatchId", String.valueOf(batch.getPkValue()));
        getView().showSuccessNotification(ResManager.loadKDString("保存成功", "RuleBatchPlugin_1", "epm-eb-formplugin"));
    }
}
