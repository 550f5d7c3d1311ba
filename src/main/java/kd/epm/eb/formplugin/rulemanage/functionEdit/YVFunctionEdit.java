/*
 * Edits the year-value rule function in a form. updateFunctionShow relabels the ACCOUNT field,
 * adds a hint to it, and rebuilds the display text in "functionresult" from the current form
 * values. dealPropertyChange lets the base plugin handle a change first. When the relation
 * function is cleared, it drops that function's cached data from the page cache. dealCheckData
 * reads the cached relation-function JSON and account JSON from the page cache. It rejects the
 * input when the relation function's dimension is one of the dimensions that the chosen member
 * combination refers to.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.TextEdit;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.PeriodEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 同比
 */
public class YVFunctionEdit extends AbstractFunctionEditPlugin {

    @Override
    public void updateFunctionShow() {
        // The ACCOUNT control is reused as the "dimension combination" field: its caption is
        // replaced and a plain-text tip is attached before the result string is built.
        TextEdit control1 = (TextEdit) this.getFormView().getControl(FunctionItemEnum.ACCOUNT.getKey());
        control1.setCaption(new LocaleString(ResManager.loadKDString("维度组合", "YVFunctionEdit_02", "epm-eb-formplugin", new Object[0])));
        Tips tips = new Tips();
        tips.setContent(new LocaleString(ResManager.loadKDString("选择主维度及其他维度的成员。", "YVFunctionEdit_01", "epm-eb-formplugin", new Object[0])));
        tips.setType("text");
        control1.addTips(tips);
        IDataModel dataModel = this.getDataModel();
        // Builds "Name(account,yearoffset,period,relation)" with the four slots always separated
        // by commas, so a missing account or unknown period leaves an empty slot, e.g.
        // "Name(,1,,R)".
        StringBuilder sb = new StringBuilder();
        sb.append(RuleFunctionEnum.YearValue.getName());
        sb.append('(');
        String accountName = (String) dataModel.getValue(FunctionItemEnum.ACCOUNT.getKey());
        if (accountName != null) {
            sb.append(accountName);
        }
        sb.append(',');
        // The year offset is appended through its object string form, whatever type the model
        // holds.
        Object yearoffset = dataModel.getValue("yearoffset");
        sb.append(yearoffset);
        sb.append(',');
        String specifiedperiod = (String) dataModel.getValue("specifiedperiod");
        // The stored period key is mapped to PeriodEnum for its display name; a key with no
        // matching enum leaves the period slot empty.
        PeriodEnum periodEnum = PeriodEnum.getEnumByKey(specifiedperiod);
        if (periodEnum != null) {
            sb.append(periodEnum.getName());
        }
        sb.append(',');

        sb.append((String) dataModel.getValue(FunctionItemEnum.RELATIONFUN.getKey()));
        sb.append(')');
        dataModel.setValue("functionresult", sb.toString());
    }

    @Override
    public boolean dealPropertyChange(PropertyChangedArgs e) {
        // 处理通用逻辑
        boolean dealed = super.dealPropertyChange(e);
        // If the base plugin handled the change, its result is returned and the relation-function
        // check below is skipped.
        if (dealed) {
            return dealed;
        }
        String key = e.getProperty().getName();
        // 处理关系函数取消的情况
        if (key.equals(FunctionItemEnum.RELATIONFUN.getKey())) {
            // Only the first entry of the change set is read; an empty new value means the
            // relation function was cleared. The cached relation JSON and the "childIsFun" flag
            // are then removed, so dealCheckData finds nothing and passes.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isEmpty(newValue)) {
                getPageCache().remove(FunctionItemEnum.RELATIONFUN.getKey());
                getPageCache().remove("childIsFun");
            }
        }
        // Any change that reaches this point is reported as handled, whether or not the key
        // matched.
        return true;
    }

    /**
     * 验证数据
     */
    @Override
    boolean dealCheckData() {
        // With no cached relation function there is nothing to compare, so validation passes.
        String relationStr = getPageCache().get(FunctionItemEnum.RELATIONFUN.getKey());
        if (StringUtils.isEmpty(relationStr)) {
            return true;
        }
        // The relation function is rebuilt from its cached JSON; its DIMENSIONLIST value is the
        // single dimension number it targets.
        RuleFunction childFun = RuleFunctionFactory.fromJsonString(relationStr);
        Map<String, Object> allValues = childFun.getAllValues();
        String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        String accountStr = getPageCache().get(FunctionItemEnum.ACCOUNT.getKey());
        // The cached account JSON becomes a FormulaMemberPojo, and the dimension numbers of all
        // its referenced members are gathered into a set for the overlap test.
        FormulaMemberPojo account = SerializationUtils.fromJsonString(accountStr, FormulaMemberPojo.class);
        List<DimMemberPojo> refDimMembers = account.getRefDimMembers();
        Set<String> accountDims = refDimMembers.stream().map(DimMemberPojo::getDimNumber).collect(Collectors.toSet());

        // Example: the combination refers to members of dimensions {D1, D2} and the relation
        // function targets D1, so a tip is shown and false stops the save.
        if (accountDims.contains(dimNumber)) {
            getFormView().showTipNotification(ResManager.loadKDString("关系函数选择的维度与维度组合指定成员的维度不允许有交集", "YVFunctionEdit_03", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

}
