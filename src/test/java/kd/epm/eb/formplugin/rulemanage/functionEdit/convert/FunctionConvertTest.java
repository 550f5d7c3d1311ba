package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;

/** The rule editor turns a function into its formula (the front end's pieces) and back, through the function's converter. */
class FunctionConvertTest {

    private IModelCacheHelper modelCache;

    @BeforeEach
    void load() throws IOException {
        EntityStore.clear();
        ModelCacheContext.remove();
        EntityStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/rules/model.json")), StandardCharsets.UTF_8));
        modelCache = ModelCacheContext.getOrCreate(1L);
    }

    private static String text(FormulaPojo formula) {
        return formula.getSubFormulaPojoList().stream().map(FormulaPojo::getValueString).collect(Collectors.joining());
    }

    @Test
    void ancestorToFormulaAndBack() {
        RuleFunction function = RuleFunctionFactory.getFunction("Ancestor");
        Map<String, Object> values = new HashMap<>();
        values.put("dimensionlist", "Entity");
        values.put("dimmember", "North");
        values.put("level", 1);
        function.setAllVals(values);
        FormulaPojo formula = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCache, function);
        assertEquals("@Ancestor(组织,北区,1)", text(formula));
        assertEquals(values, RuleJsUtils.functionFormulaPojoToRuleFunction(modelCache, formula).getAllValues());
    }

    @Test
    @SuppressWarnings("unchecked")
    void attributeToFormulaAndBack() {
        MemberPropCacheService.rebulid(1L);
        RuleFunction function = RuleFunctionFactory.getFunction("Attribute");
        Map<String, Object> values = new HashMap<>();
        values.put("dimensionlist", "Entity");
        values.put("dimmemberrange", SerializationUtils.serializeToBase64(
                Collections.singletonList(new MemberCondition("Group", "集团", "Group", "30"))));
        values.put("attribute", "Region");
        values.put("attributeval", "N");
        function.setAllVals(values);
        FormulaPojo formula = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCache, function);
        assertEquals("@Attribute(组织,集团.IChildren,区域,北方)", text(formula));
        IRuleFunction back = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCache, formula);
        List<MemberCondition> range = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64((String) back.getAllValues().get("dimmemberrange"));
        assertEquals("Group 30", range.get(0).getNumber() + " " + range.get(0).getRange());
        assertEquals("Region N", back.getAllValues().get("attribute") + " " + back.getAllValues().get("attributeval"));
    }

    /** Saving "Sales = YearValue(北区,..)" whose relation function is Children(科目,收入): the child is converted and its dimension checked. */
    @Test
    void yearValueWithChildrenSaved() {
        HostLog.clear();
        String children = "{'typeString':'function','toolEnumKeyString':'Children','subFormulaPojoList':[{'valueString':'@Children'},"
                + "{'valueString':'('},{'typeString':'indivisible','numberString':'Account'},{'valueString':','},"
                + "{'typeString':'member','numberString':'Revenue'},{'valueString':')'}]}";
        String row = "{'idString':'9002','modelIdLongString':'1','businessModelIdLongString':'0','dimensionNumberString':'Account','formulaPojoList':["
                + "{'typeString':'member','numberString':'Sales'},{'typeString':'text','valueString':'='},{'typeString':'function','toolEnumKeyString':"
                + "'YearValue','subFormulaPojoList':[{'valueString':'@YearValue'},{'valueString':'('},{'typeString':'member','mainDimNumber':'Entity',"
                + "'numberString':'North'}],'childFormulaPojo':" + children + "}]}";
        assertEquals(0, Host.run("--data", "src/test/resources/rules/model.json", "form", "eb_rulemanage", RuleManagePlugin3.class.getName(),
                "param:model=1", ("custom:rulemanagecustom=saveModelPojo:{'modelPojo':{'ruleManageRowPojoList':[" + row + "]}}").replace('\'', '"')));
        assertTrue(HostLog.lines().contains("[saved] eb_bizruleset 9002"), HostLog.lines().toString());
    }

    /** IsAttribute whose attribute value is a GetAttribute function, both ways. */
    @Test
    void isAttributeOfGetAttributeToFormulaAndBack() {
        MemberPropCacheService.rebulid(1L);
        RuleFunction getAttribute = RuleFunctionFactory.getFunction("GetAttribute");
        Map<String, Object> childValues = new HashMap<>();
        childValues.put("dimensionlist", "Entity");
        childValues.put("dimmember", "North");
        childValues.put("attribute", "Region");
        getAttribute.setAllVals(childValues);
        RuleFunction function = RuleFunctionFactory.getFunction("IsAttribute");
        Map<String, Object> values = new HashMap<>();
        values.put("dimensionlist", "Entity");
        values.put("attribute", "Region");
        values.put("childIsFunByAttributeVal", "true");
        values.put("attributeval", SerializationUtils.toJsonString(getAttribute));
        function.setAllVals(values);
        FormulaPojo formula = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCache, function);
        assertEquals("@IsAttribute(组织,区域,@GetAttribute(组织,北区,区域))", text(formula));
        assertEquals(values, RuleJsUtils.functionFormulaPojoToRuleFunction(modelCache, formula).getAllValues());
    }
}
