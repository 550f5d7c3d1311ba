package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
}
