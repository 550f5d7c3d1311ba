package kd.epm.eb.formplugin.rulemanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;

class RuleChoseVariableOrMemberPluginTest {

    private static final String PLUGIN = RuleChoseVariableOrMemberPlugin.class.getName();
    private static final String DATA = "src/test/resources/lists/models.json";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    /** For a function the form asks for a member or function and hands the choice straight back. */
    @Test
    void functionModeReturnsTheChoice() {
        assertEquals(0, Host.run("form", "eb_rulechosevariable", PLUGIN, "param:isFun=true", "control:variable=FieldEdit",
                "set:radiogroupfield=\"2\"", "click:btnnext"));
        List<String> lines = HostLog.lines();
        assertTrue(lines.contains("[value] textareafield = 请选择成员或者函数，点击确认"));
        assertTrue(lines.contains("[control] variable caption 函数"));
        assertTrue(lines.contains("[return] 2"));
        assertTrue(lines.contains("[close] eb_rulechosevariable"));
    }

    /** Member: the dimension's single member F7 opens, and the member picked there goes back to the rule. */
    @Test
    void memberChoiceOpensTheMemberF7() {
        assertEquals(0, Host.run("--data", DATA, "form", "eb_rulechosevariable", PLUGIN, "param:model=1",
                "param:dimension=Account", "set:radiogroupfield=\"1\"", "click:btnnext", "closed:selectMember=[1001]"));
        FormView f7 = ((FormView) Host.lastView()).getShownViews().get(0);
        assertEquals("eb_singlememberf7", f7.getFormShowParameter().getFormId());
        assertEquals(1L, (Object) f7.getFormShowParameter().getCustomParam("modelId"));
        assertEquals("Account", (Object) f7.getFormShowParameter().getCustomParam("dimension"));
        assertTrue(HostLog.lines().contains("[return] (selectMember, [1001])"), HostLog.lines().toString());
    }

    /** Variable: the period variable list opens, and the variable picked there goes back to the rule. */
    @Test
    void variableChoiceOpensThePeriodVariableList() {
        assertEquals(0, Host.run("--data", DATA, "form", "eb_rulechosevariable", PLUGIN, "param:model=1",
                "set:radiogroupfield=\"2\"", "click:btnnext", "closed:selectPeriodVariable=[5]"));
        assertTrue(HostLog.lines().contains("[form] bos_listf7 Modal list=eb_periodvariable callback=selectPeriodVariable"));
        assertTrue(HostLog.lines().contains("[return] (selectPeriodVariable, [5])"));
    }
}
