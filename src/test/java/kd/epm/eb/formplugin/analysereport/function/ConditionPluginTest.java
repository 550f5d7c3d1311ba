package kd.epm.eb.formplugin.analysereport.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.epm.eb.common.analysereport.pojo.condition.Condition;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.formplugin.template.TemplateHost;

class ConditionPluginTest {

    @Test
    void conditionEnteredAndReturned() {
        assertEquals(0, TemplateHost.runOn("src/test/resources/templates/analyse.json", "eb_analysecondition",
                ConditionPlugin.class,
                "control:leftvalue=BasedataEdit:eb_dimcombinationentity",
                "control:rightvalue=BasedataEdit:eb_dimcombinationentity",
                "set:filterconditionentity[0].leftbracket=(", "f7:filterconditionentity[0].leftvalue", "set:filterconditionentity[0].leftvalue=@eb_dimcombinationentity:91",
                "set:filterconditionentity[0].comparesign=\">\"",
                "set:filterconditionentity[0].rightvaluetype=\"fixdata\"", "set:filterconditionentity[0].rightnumvalue=100.5"));
        ConditionPlugin plugin = new ConditionPlugin();
        plugin.setView(Host.lastView());
        JudgeCondition judge = plugin.selectValue();
        Condition condition = judge.getConditionList().get(0);
        assertEquals(Long.valueOf(91), condition.getLeftVal());
        assertTrue(condition.isHasLeftBracket());
        assertEquals(new BigDecimal("100.5"), condition.getRightNumVal());
        assertTrue(HostLog.lines().contains("[enable] rightvalue row 0 = false"));
        // the F7 offers only combinations of numeric metrics (not DC02, a text metric)
        assertTrue(HostLog.lines().stream().anyMatch(l -> l.contains("filter=[metricdatatype in [1, 2, 3]]")));
        // the condition shown again on a new screen: its row filled, the fixed value's combination field locked
        assertEquals(0, TemplateHost.runOn("src/test/resources/templates/analyse.json", "eb_analysecondition",
                ConditionPlugin.class, "control:advconap=Container", "control:leftvalue=BasedataEdit:eb_dimcombinationentity"));
        plugin.setView(Host.lastView());
        plugin.fillData2Page(judge);
        assertEquals(91L, Host.lastView().getModel().getEntryEntity("filterconditionentity").get(0).getLong("leftvalue.id"));
        assertTrue(HostLog.lines().contains("[control] advconap expanded"));
        assertTrue(HostLog.lines().contains("[enable] rightvalue row 0 = false"));
    }
}
