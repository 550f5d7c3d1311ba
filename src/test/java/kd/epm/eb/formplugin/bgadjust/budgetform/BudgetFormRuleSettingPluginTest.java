package kd.epm.eb.formplugin.bgadjust.budgetform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class BudgetFormRuleSettingPluginTest {

    private static final String[] RULE = {"--data", "src/test/resources/adjust/budgetform.json", "form",
            "bgm_rptschema_rule", BudgetFormRuleSettingPlugin.class.getName(), "param:model=1",
            "control:templatetree=TreeView", "control:temp_search=Search", "control:label_temp_all=Label",
            "control:label_temp_focus=Label", "control:entryentity=EntryGrid"};

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    /** Choosing the schemes lists them by business model and period; the one picked, and a ticked template, are saved. */
    @Test
    void schemeTaskPickedAndTemplateTickedAreSavedAsTheRule() {
        assertEquals(0, Host.run(with(RULE, "click:assignschema")));
        String cache = null;
        for (String line : HostLog.lines()) {
            if (line.startsWith("[form] bgm_adjustrule_rptschema")) {
                cache = line.replaceAll(".*schemaTaskCache=([^}]*)}.*", "$1");
            }
        }
        HostLog.clear();
        assertEquals(0, Host.run(tasks(RuleSchemaTaskListPlugin.class, cache, "node:treeviewap=80#52", "row:billlistap=0", "click:btnok")));
        assertTrue(HostLog.lines().contains("[list] bgm_adjust_schematask 1 rows"), HostLog.lines().toString());
        String picked = (String) Host.lastView().getReturnData();
        HostLog.clear();
        assertEquals(0, Host.run(with(RULE, "check:templatetree=31", "search:temp_search=Office", "click:btn_add", "click:assignschema",
                "closed:callback_schema_task=\"" + picked + "\"", "click:btnok")), HostLog.lines().toString());
        assertTrue(HostLog.lines().contains("[tree] templatetree focus 32"), HostLog.lines().toString());
        assertTrue(HostLog.lines().contains("[value] assignschema = Task 2027"), HostLog.lines().toString());
        DynamicObject rule = BusinessDataServiceHelper.load("bgm_rptschema_rule", "id", null)[0];
        assertEquals(31L, rule.getDynamicObjectCollection("entryentity_temp").get(0).getLong("template"));
        assertTrue(rule.getString("schemataskjson").contains("\"assignName\":\"Task 2027\""), rule.getString("schemataskjson"));
        assertEquals("success", Host.lastView().getReturnData());
    }

    /** The single-pick list returns the task's source, period, data type and version; without a pick it asks for one. */
    @Test
    void adjustTaskListReturnsThePickedTaskOrAsksForOne() {
        Host.run(with(RULE, "click:assignschema"));
        String cache = HostLog.lines().stream().filter(l -> l.startsWith("[form]")).findFirst().get()
                .replaceAll(".*schemaTaskCache=([^}]*)}.*", "$1");
        HostLog.clear();
        assertEquals(0, Host.run(tasks(AdjustSchemaTaskListPlugin.class, cache, "click:btnok", "node:treeviewap=80#51",
                "row:billlistap=0", "click:btnok")));
        assertTrue(HostLog.lines().contains("[tip] 请选择1条记录。"), HostLog.lines().toString());
        assertTrue(HostLog.lines().contains("[return] {sourceId=90, periodId=51, versionId=70, assignName=Scheme 2026, "
                + "orgViewId=0, schemaType=1, dataTypeId=60}"), HostLog.lines().toString());
    }

    /** Adding with no template ticked, or removing with no row selected, asks for a pick. */
    @Test
    void addOrRemoveWithoutPickAsksForOne() {
        assertEquals(0, Host.run(with(RULE, "click:btn_add", "click:btn_remove")));
        assertTrue(HostLog.lines().contains("[tip] 请选择要添加的记录。"), HostLog.lines().toString());
        assertTrue(HostLog.lines().contains("[tip] 请选择要移除的记录。"), HostLog.lines().toString());
    }

    private static String[] tasks(Class<?> plugin, String cache, String... steps) {
        return with(new String[]{"list", "bgm_adjust_schematask", plugin.getName(), "param:modelId=1",
                "param:schemaTaskCache=" + cache, "control:treeviewap=TreeView", "set:cbchildren=false"}, steps);
    }

    private static String[] with(String[] head, String... steps) {
        String[] args = Arrays.copyOf(head, head.length + steps.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return args;
    }
}
