package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.PeriodEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 一个规则函数的编辑逻辑：由函数编辑界面（{@link RuleFunctionEditPlugin}）按所选函数创建，
 * 处理函数参数字段的变化、拼出函数的显示文本（字段 functionresult）、确认前校验参数。
 * 没有自己编辑类的函数用本类，显示文本为 函数名(参数,...)。
 */
public abstract class AbstractFunctionEditPlugin {

    /** 页面缓存中，参数值为子函数（或成员组合）时其 JSON 的标记 */
    static final String[] CHILD_FLAGS = {"childIsFun", "childIsFunByAttributeVal"};

    private RuleFunctionEditPlugin formPlugin;

    private RuleFunctionEnum function;

    void bind(RuleFunctionEditPlugin formPlugin, RuleFunctionEnum function) {
        this.formPlugin = formPlugin;
        this.function = function;
    }

    public RuleFunctionEditPlugin getFormPlugin() {
        return formPlugin;
    }

    public IFormView getFormView() {
        return formPlugin.getView();
    }

    public IDataModel getDataModel() {
        return formPlugin.getModel();
    }

    public IPageCache getPageCache() {
        return getFormView().getPageCache();
    }

    public Long getModelId() {
        return formPlugin.getModelId();
    }

    /** 用已有函数的参数值填充界面：子函数、成员组合的 JSON 进页面缓存，字段显示其文本 */
    public void initPage(IRuleFunction ruleFunction) {
        Map<String, Object> values = ruleFunction.getAllValues();
        IDataModel model = getDataModel();
        model.beginInit();
        for (String flag : CHILD_FLAGS) {
            if (values.containsKey(flag)) {
                getPageCache().put(flag, String.valueOf(values.get(flag)));
            }
        }
        for (String key : function.getItems()) {
            Object value = values.get(key);
            if (FunctionItemEnum.RETURNENTITY.getKey().equals(key)) {
                model.deleteEntryData(key);
                for (Object row : value == null ? new ArrayList<>() : (List<?>) value) {
                    int index = model.createNewEntryRow(key);
                    for (Map.Entry<?, ?> cell : ((Map<?, ?>) row).entrySet()) {
                        model.setValue((String) cell.getKey(), cell.getValue(), index);
                    }
                }
            } else if (formPlugin.isCachedItem(key)) {
                getPageCache().put(key, (String) value);
                model.setValue(key, formPlugin.showTextOf(key, (String) value));
            } else {
                model.setValue(key, value);
            }
        }
        model.endInit();
        updateFunctionShow();
    }

    /** 各函数共用的字段变化：显示文本本身，清空了的成员组合。处理了返回 true；之后界面刷新显示文本 */
    public boolean dealPropertyChange(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("functionresult".equals(key)) {
            return true;
        }
        if (FunctionItemEnum.ACCOUNT.getKey().equals(key) && StringUtils.isEmpty((String) e.getChangeSet()[0].getNewValue())) {
            getPageCache().remove(key);
            return true;
        }
        return false;
    }

    public void updateFunctionShow() {
        IDataModel dataModel = getDataModel();
        StringBuilder sb = new StringBuilder(function.getName()).append('(');
        for (String key : function.getItems()) {
            Object value = dataModel.getValue(key);
            sb.append(value == null ? "" : value).append(',');
        }
        sb.setCharAt(sb.length() - 1, ')');
        dataModel.setValue("functionresult", sb.toString());
    }

    /** 确认前校验参数，不通过时提示并返回 false */
    boolean dealCheckData() {
        return true;
    }

    /** 属性下拉：维度上的自定义属性 */
    public void updatePropList(String dimNumber) {
        List<ComboItem> items = new ArrayList<>(8);
        if (StringUtils.isNotEmpty(dimNumber)) {
            QFBuilder qf = new QFBuilder("model", "=", getModelId());
            qf.add("dimension.number", "=", dimNumber);
            DynamicObjectCollection props = QueryServiceHelper.query("eb_customproperty", "number,name", qf.toArray());
            for (DynamicObject prop : props) {
                items.add(new ComboItem(new LocaleString(prop.getString("name")), prop.getString("number")));
            }
        }
        ComboEdit combo = getFormView().getControl(FunctionItemEnum.ATTRIBUTE.getKey());
        combo.setComboItems(items);
    }

    /** 同比函数的指定期间下拉 */
    public void updateSpecifiedPeriodPropList() {
        List<ComboItem> items = new ArrayList<>(4);
        for (PeriodEnum period : PeriodEnum.values()) {
            items.add(new ComboItem(new LocaleString(period.getName()), period.getKey()));
        }
        ComboEdit combo = getFormView().getControl("specifiedperiod");
        combo.setComboItems(items);
    }
}
