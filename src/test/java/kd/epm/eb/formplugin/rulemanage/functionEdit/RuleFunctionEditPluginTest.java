package kd.epm.eb.formplugin.rulemanage.functionEdit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;

class RuleFunctionEditPluginTest {

    static final String DATA = "src/test/resources/rules/model.json";
    private static final String ACCOUNT = "closed:account={\"refDimMembers\":[{\"id\":1002,\"number\":\"Sales\",\"name\":\"销售收入\",\"dimNumber\":\"Account\"},"
            + "{\"id\":2002,\"number\":\"North\",\"name\":\"北区\",\"dimNumber\":\"Entity\"}]}";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    static List<String> run(String formId, String plugin, String... steps) {
        List<String> args = new ArrayList<>(Arrays.asList("--data", DATA, "form", formId, plugin, "param:model=1",
                "control:entryentity=EntryGrid", "control:functiontype=ComboEdit", "control:dimensionlist=ComboEdit",
                "control:attribute=ComboEdit", "control:specifiedperiod=ComboEdit", "control:account=TextEdit",
                "control:relationfun=TextEdit", "control:confirmperiod=IntegerEdit", "control:returnperiodnum=IntegerEdit",
                "control:yearoffset=IntegerEdit"));
        args.addAll(Arrays.asList(steps));
        assertEquals(0, Host.run(args.toArray(new String[0])));
        return HostLog.lines();
    }

    private static List<String> edit(String... steps) {
        return run("eb_rulefunctionedit", RuleFunctionEditPlugin.class.getName(), steps);
    }

    /** Relation functions: each picked from the list, its parameters entered, OK returns the function and its text. */
    @Test
    void relationFunctionsReturnTheirText() {
        List<String> lines = edit("set:functiontype=relation", "set:dimensionlist=Entity", "set:dimmember=Group",
                "click:btnok");
        assertTrue(lines.contains("[return] {\"functionName\":\"Children\",\"functionKey\":null,\"functionShowStr\":\"Children(组织,Group)\","
                + "\"allValues\":{\"dimensionlist\":\"Entity\",\"dimmember\":\"Group\"}}"));
        lines = edit("set:functiontype=relation", "row:entryentity=3", "set:dimensionlist=Entity", "set:dimmember=North",
                "set:attribute=Region", "click:btnok");
        assertTrue(lines.contains("[combo] attribute items [Region=区域]"));
        assertTrue(lines.contains("[value] functionresult = GetAttribute(组织,North,区域)"));
        lines = edit("set:functiontype=relation", "search:searchap=isattr", "set:dimensionlist=Entity", "set:attribute=Region",
                "click:attributeval", "closed:attributeval={\"functionName\":\"GetAttribute\",\"functionShowStr\":\"GetAttribute(组织,North,区域)\","
                        + "\"allValues\":{\"dimensionlist\":\"Entity\",\"dimmember\":\"North\",\"attribute\":\"Region\"}}", "click:btnok");
        assertTrue(lines.contains("[form] eb_relationrulefunctionedit Modal params={model=1, datasetId=null, parentFunName=IsAttribute, "
                + "parentFunItemKey=attributeval, parentFunDim=Entity, parentFunAttribute=Region} callback=attributeval"));
        assertTrue(lines.contains("[value] functionresult = IsAttribute(组织,区域,GetAttribute(组织,North,区域))"));
        assertTrue(lines.get(lines.size() - 2).contains("\"childIsFunByAttributeVal\":\"true\""));
    }

    /** Business functions: the revenue recognition functions with the account picked on the member form. */
    @Test
    void recognitionFunctionsReturnTheirText() {
        List<String> lines = edit("set:functiontype=business", "row:entryentity=1", "click:account", ACCOUNT,
                "set:returnperiod=M02", "set:confirmperiod=3", "set:taxrate=0.13", "click:btnok");
        assertTrue(lines.contains("[form] eb_rulemanagememberedit Modal params={model=1, isEmpFormulaStr=true, dimMembInfo=null} callback=account"));
        assertTrue(lines.contains("[control] account tips 选择科目及其他维度的成员，取其待确认的收入数。"));
        assertTrue(lines.contains("[value] functionresult = RecognitionPC(销售收入.北区,M02,3,13.00%)"));
        lines = edit("set:functiontype=business", "click:account", ACCOUNT, "set:returnperiodnum=2", "set:confirmperiod=1",
                "set:taxrate=0.06", "click:btnok");
        assertTrue(lines.contains("[value] functionresult = RecognitionP(销售收入.北区,2,1,6.00%)"));
    }

    /** RecognitionSP refuses a repeated return period and a sum of shares over 100%, asks on one under 100%. */
    @Test
    void recognitionSpChecksTheReturnEntry() {
        List<String> lines = edit("set:functiontype=business", "row:entryentity=2", "click:account", ACCOUNT, "set:taxrate=0.13",
                "set:returnentity[0].returncycle=1", "set:returnentity[0].returnscale=0.5",
                "set:returnentity[1].returncycle=1", "set:returnentity[1].returnscale=0.5", "click:btnok",
                "set:returnentity[1].returnscale=0.6", "set:returnentity[1].returncycle=2", "click:btnok",
                "set:returnentity[1].returnscale=0.4", "click:btnok", "confirm:returnentity=No");
        assertTrue(lines.contains("[tip] 存在重复的回款周期"));
        assertTrue(lines.contains("[tip] 总回款比率不可大于100%"));
        assertTrue(lines.contains("[confirm] 所有确认回款数之和与待确认数不等，是否再次修改函数 [YesNo] callback=returnentity"));
        assertTrue(lines.contains("[value] functionresult = RecognitionSP(销售收入.北区,13.00%,1|50.00%,2|40.00%)"));
        assertTrue(lines.get(lines.size() - 2).startsWith("[return] {\"functionName\":\"RecognitionSP\""));
    }

    /** YearValue: a relation function on a dimension of the member combination is refused. */
    @Test
    void yearValueRefusesARelationOnTheCombinationsDimension() {
        String children = "closed:relationfun={\"functionName\":\"Children\",\"functionShowStr\":\"Children(组织,Group)\","
                + "\"allValues\":{\"dimensionlist\":\"Entity\",\"dimmember\":\"Group\"}}";
        List<String> lines = edit("click:account", ACCOUNT, "set:yearoffset=-1", "set:specifiedperiod=last",
                "click:relationfun", children, "click:btnok");
        assertTrue(lines.contains("[value] functionresult = YearValue(销售收入.北区,-1,末期,Children(组织,Group))"));
        assertTrue(lines.contains("[tip] 关系函数选择的维度与维度组合指定成员的维度不允许有交集"));
        assertTrue(lines.get(lines.size() - 1).startsWith("[tip]"));
    }

    /** The member combination form: an account picked brings its metric and its dataset's dimensions; OK returns the members, each dimension once. */
    @Test
    void memberEditReturnsTheCombination() {
        assertEquals(0, Host.run("--data", DATA, "form", "eb_rulemanagememberedit", RuleManageMemberEditPlugin.class.getName(),
                "param:model=1", "param:isEmpFormulaStr=false", "set:account=@epm_accountmembertree:1002",
                "set:entity=@epm_entitymembertree:2002", "item:barok"));
        List<String> lines = HostLog.lines();
        assertTrue(lines.contains("[value] metric = epm_metricmembertree(4001)"));
        String ret = lines.get(lines.size() - 2);
        assertTrue(ret.contains("{\"id\":4001,\"number\":\"Money\",\"longNumber\":\"Money\",\"name\":\"金额\",\"dimNumber\":\"Metric\""), ret);
        assertTrue(ret.contains("{\"id\":2002,\"number\":\"North\""), ret);
        assertEquals(1, ret.split("\"dimNumber\":\"Account\"").length - 1, ret);
    }

    /** A function being edited again: the editor opens on it with its values, the account combination kept. */
    @Test
    void functionReopenedWithItsValues() {
        RuleFunction function = RuleFunctionFactory.getFunction("RecognitionPC");
        Map<String, Object> values = new HashMap<>();
        values.put("account", "{\"refDimMembers\":[{\"id\":1002,\"name\":\"销售收入\",\"dimNumber\":\"Account\"}]}");
        values.put("returnperiod", "M02");
        values.put("confirmperiod", 2);
        values.put("taxrate", new BigDecimal("0.09"));
        function.setAllVals(values);
        List<String> lines = edit("param:functionInfo=" + SerializationUtils.serializeToBase64(function), "click:btnok");
        assertTrue(lines.contains("[value] functionresult = RecognitionPC(销售收入,M02,2,9.00%)"));
        assertTrue(lines.get(lines.size() - 2).contains("\"account\":\"{\\\"refDimMembers\\\""));
    }

    /** A function being edited again: its type can still be switched, the other type's functions then listed. */
    @Test
    void reopenedFunctionsTypeCanBeSwitched() {
        RuleFunction function = RuleFunctionFactory.getFunction("RecognitionPC");
        Map<String, Object> values = new HashMap<>();
        values.put("returnperiod", "M02");
        values.put("confirmperiod", 2);
        values.put("taxrate", new BigDecimal("0.09"));
        function.setAllVals(values);
        List<String> lines = edit("param:functionInfo=" + SerializationUtils.serializeToBase64(function), "set:functiontype=relation");
        assertEquals("[value] functiontype = relation", lines.stream().filter(l -> l.startsWith("[value] functiontype")).reduce((a, b) -> b).get());
    }
}
