/*
 * Converts one kind of rule function between two forms in both directions: the editor's token list
 * (a FormulaPojo with sub-tokens) and a RuleFunction whose allValues map holds the parameters.
 * Those parameters are a dimension, a member range or nested function, an attribute, and an
 * attribute value or nested function. convertToFormulaPojo writes the tokens as: function token,
 * "(", dimension, ",", members (with an optional removal group), ",", attribute, ",", value, ")".
 * It records the end of the member section and the attribute token on the pojo. convertToFunction
 * reads parameters back by position: dimension at index 2, members from index 4 up to the recorded
 * end, attribute at size-4, value at size-2. Where the pojo carries explicit references, those are
 * used instead. Nested functions are converted recursively through RuleJsUtils and stored as JSON;
 * plain member lists are stored as Base64-serialized MemberCondition lists.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ABFunctionConvert implements IFunctionConvert {

    /**
     * 返回 注册函数，参数信息都存在了这个函数里，可通过 {@link RuleFunction#getAllValues()} 取得
     */
    @Override
    public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
        // 注册函数
        RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
        // The key and display string are copied as-is so the round trip through
        // convertToFormulaPojo keeps them.
        ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
        ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());

        Map<String, Object> allValues = new HashMap<>();
        ruleFunction.setAllVals(allValues);

        List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
        // 维度
        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
        String dimNumber = dimensionFormulaPojo.getNumberString();
        allValues.put("dimensionlist", dimNumber);
        // A nested function in the member slot is converted recursively and stored as JSON. The
        // "childIsFun" flag tells convertToFormulaPojo to parse "dimmemberrange" as JSON rather
        // than Base64.
        if (functionFormulaPojo.getChildFormulaPojo() != null) {
            // 包含子函数
            FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
            IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
            allValues.put("childIsFun", "true");
            allValues.put("dimmemberrange", SerializationUtils.toJsonString(childFun));
        } else {
            // 不包含子函数
            List<MemberCondition> memberConditionList = new ArrayList<>();
            // By default the member section is taken to end at size-3. The dimMemberRangeIndex
            // recorded by convertToFormulaPojo overrides this, because the removal group makes the
            // section's length vary.
            int dimMemberRangeIndex = subFormulaPojoList.size() - 3;
            if (functionFormulaPojo.getDimMemberRangeIndex() != null) {
                dimMemberRangeIndex = functionFormulaPojo.getDimMemberRangeIndex();
            }
            // 子成员
            for (int i = 4; i < dimMemberRangeIndex; i++) {
                FormulaPojo formulaPojo = subFormulaPojoList.get(i);
                if ("member".equals(formulaPojo.getTypeString())) {
                    String memberNumber = formulaPojo.getNumberString();
                    // A member token's number ends with a range suffix after the last dot. For
                    // example, "A.B.x" yields member "A.B" and range number "x". A number with no
                    // dot makes substring(0, -1) throw, so every member token must carry the
                    // suffix.
                    int lastIndexOfInt = memberNumber.lastIndexOf(".");
                    String rangeNumber = memberNumber.substring(lastIndexOfInt + 1);
                    RangeEnum rangeEnum = RangeEnum.getRangeByNumber(rangeNumber);
                    Member member = modelCacheHelper.getMember(dimNumber, memberNumber.substring(0, lastIndexOfInt));
                    MemberCondition memberCondition = new MemberCondition();
                    memberCondition.setName(member.getName());
                    memberCondition.setNumber(member.getNumber());
                    memberCondition.setRange(Convert.toStr(rangeEnum.getIndex()));
                    // The remove flag is carried over so that convertToFormulaPojo can split
                    // removed members into their own group.
                    memberCondition.setRemoveBoolean(formulaPojo.getRemoveBoolean());
                    memberConditionList.add(memberCondition);
                }
            }
            // Stored as Base64 of the serialized list; the reverse path reads it with
            // deSerializeFromBase64.
            allValues.put("dimmemberrange", SerializationUtils.serializeToBase64(memberConditionList));
        }
        // 属性
        FormulaPojo attribute = functionFormulaPojo.getAttributePojo();
        // Without a recorded attribute token, the layout puts the attribute at size-4, before ",",
        // value and ")".
        if (attribute == null) {
            attribute = subFormulaPojoList.get(subFormulaPojoList.size() - 4);
        }
        allValues.put("attribute", attribute.getNumberString());
        // 属性值
        if (functionFormulaPojo.getChildFormulaPojoByAttributeVal() != null) {
            // 包含子函数
            FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojoByAttributeVal();
            IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
            allValues.put("childIsFunByAttributeVal", "true");
            allValues.put(FunctionItemEnum.ATTRIBUTEVAL.getKey(), SerializationUtils.toJsonString(childFun));
        } else {
            // 不包含子函数
            FormulaPojo attributeVal = subFormulaPojoList.get(subFormulaPojoList.size() - 2);
            allValues.put(FunctionItemEnum.ATTRIBUTEVAL.getKey(), attributeVal.getNumberString());
        }
        return ruleFunction;
    }

    @Override
    public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {
        String functionName = ruleFunction.getFunctionName();
        String functionKey = ruleFunction.getFunctionKey();
        // The rebuilt pojo gets a fresh uuid, the type "function", newFun set to true, and the
        // function name as its tool key, so convertToFunction can look up the same registered
        // function.
        FormulaPojo functionFormulaPojo = new FormulaPojo();
        functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
        functionFormulaPojo.setTypeString("function");
        functionFormulaPojo.setNewFun(Boolean.TRUE);
        functionFormulaPojo.setToolEnumKeyString(functionName);
        functionFormulaPojo.setKeyString(functionKey);
        functionFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());
        List<FormulaPojo> subFormulaPojoList = new ArrayList<>();
        functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);
        // The leading token shows "@name" and names showFunctionEditPage as its callback.
        FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
        indivisibleFormulaPojo.setTypeString("indivisible");
        indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
        indivisibleFormulaPojo.setValueString("@" + functionName);
        subFormulaPojoList.add(indivisibleFormulaPojo);
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

        Map<String, Object> allValues = ruleFunction.getAllValues();

        // 维度
        String dimNumber = (String) allValues.get("dimensionlist");
        // The dimension comes from the model cache and is used without a null check, so
        // "dimensionlist" must name an existing dimension.
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        FormulaPojo dimensionFormulaPojo = new FormulaPojo();
        dimensionFormulaPojo.setTypeString("indivisible");
        dimensionFormulaPojo.setValueString(dimension.getName());
        dimensionFormulaPojo.setIdString(dimension.getId().toString());
        dimensionFormulaPojo.setNumberString(dimension.getNumber());
        subFormulaPojoList.add(dimensionFormulaPojo);
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

        // 成员
        if (allValues.containsKey("childIsFun")) {
            String funStr = (String) allValues.get("dimmemberrange");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
            functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
            subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
        } else {
            // 根据序列化的规则生成对应的成员
            LambdaUtils.run(() -> {
                String memberNumber = (String) allValues.get("dimmemberrange");
                List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(memberNumber);
                Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList,
                        item -> !Boolean.TRUE.equals(item.getRemoveBoolean()));
                // 成员的常规
                List<MemberCondition> normalMemberConditionList = matchedAndNotMatchedListPair.getLeft();
                subFormulaPojoList.addAll(RuleUtils.convertMemberConditionListToFormulaPojoList(modelCacheHelper, dimNumber, normalMemberConditionList));
                // 拆分剔除的成员
                List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();
                if (CollectionUtils.isEmpty(removeMemberConditionList)) {
                    return;
                }
                subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
                subFormulaPojoList.add(RuleJsUtils.getRemoveFormulaPojo());
                subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));
                subFormulaPojoList.addAll(RuleUtils.convertMemberConditionListToFormulaPojoList(modelCacheHelper, dimNumber, removeMemberConditionList));
                subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
            });
        }
        // 记录一下成员在公式中的下标
        functionFormulaPojo.setDimMemberRangeIndex(subFormulaPojoList.size());
        // 属性
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
        // The attribute is resolved through the model's member property cache. Its name is shown
        // and its number is kept, and the first token is saved as the attribute pojo so
        // convertToFunction need not rely on position.
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCacheHelper.getModelobj().getId());
        String attribute = (String) allValues.get("attribute");
        CustomProperty property = memberPropCache.getProperty(dimNumber, attribute);
        List<FormulaPojo> propertyTextFormulaPojoList = RuleJsUtils.getTextFormulaPojoList(property.getName(), property.getNumber());
        subFormulaPojoList.addAll(propertyTextFormulaPojoList);
        functionFormulaPojo.setAttributePojo(propertyTextFormulaPojoList.get(0));

        // 属性值
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
        // If no property value matches a plain attribute value, no value token is added between
        // the last "," and ")".
        if (allValues.containsKey("childIsFunByAttributeVal")) {
            String funStr = (String) allValues.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
            functionFormulaPojo.setChildFormulaPojoByAttributeVal(childFormulaPojo);
            subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
        } else {
            String attributeval = (String) allValues.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, attribute, attributeval);
            if (propertyValue != null) {
                subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(propertyValue.getName(), propertyValue.getNumber()));
            }
        }
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
        return functionFormulaPojo;
    }
}
