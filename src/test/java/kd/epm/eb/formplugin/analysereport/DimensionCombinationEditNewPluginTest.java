package kd.epm.eb.formplugin.analysereport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.formplugin.template.TemplateHost;

class DimensionCombinationEditNewPluginTest {

    /** The form opened on the model's sales business model, with its number-type defaults (as its metadata gives them). */
    private static FormView open(String... steps) {
        String[] head = {"control:model=BasedataEdit:epm_model", "control:bizmodel=BasedataEdit:eb_businessmodel",
            "control:account=BasedataEdit:epm_accountmembertree", "control:metric=BasedataEdit:epm_metricmembertree",
            "control:memberentry.dimension=BasedataEdit:epm_dimension",
            "control:memberentry.member=BasedataEdit:epm_entitymembertree",
            "control:memberentry=EntryGrid", "control:treeviewap=TreeView", "control:search=Search",
            "control:customcontrolap=CustomControl", "param:model=1", "param:bizmodel=60"};
        String[] args = new String[head.length + steps.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        assertEquals(0, TemplateHost.runOn(AnalyseReportTemplateEditPluginTest.DATA, "eb_dimcombinationedit",
                DimensionCombinationEditNewPlugin.class, args));
        FormView view = (FormView) Host.lastView();
        IDataModel model = view.getModel();
        model.beginInit();
        model.setValue("dimgrouptype", "1");
        model.setValue("dataformat", "1");
        model.setValue("digit_number", 2);
        model.endInit();
        return view;
    }

    @Test
    void combinationBuiltWithItsF7sAndSaved() {
        FormView view = open("node:treeviewap=91", "f7:account", "closed:account=[201]", "f7:metric", "closed:metric=[301]",
                "f7:memberentry[0].member");
        assertTrue(TemplateHost.printed("[tree] treeviewap node 0"), "the number-type combinations are listed");
        assertTrue(TemplateHost.printed("[form] eb_singlememberf7"), "the entity's member F7");
        IDataModel model = view.getModel();
        model.setValue("number", "DC05");
        model.setValue("name", "Group revenue");
        model.setValue("member", EntityStore.copy(EntityStore.find("epm_entitymembertree", 101L)), 0);
        view.getControl("btn_ok").fireClick();
        assertEquals("successful", view.getReturnData());
        DynamicObject saved = EntityStore.rows("eb_dimcombinationentity").get(3);
        assertEquals("DC05", saved.getString("number"));
        assertEquals(70L, saved.getLong("dataset"));
        assertEquals("1", saved.getString("metricdatatype"));
    }

    /** A formula of another combination: the client returns its nodes, the formula and its quote are saved. */
    @Test
    void formulaSavedFromTheEditorsNodes() {
        FormView view = open();
        IDataModel model = view.getModel();
        model.beginInit();
        model.setValue("dimgrouptype", "2");
        model.endInit();
        model.setValue("number", "DC07");
        model.setValue("name", "Double revenue");
        view.fireCustomEvent("customcontrolap", "saveFormula", "[{\"id\":\"91\",\"name\":\"Revenue\"},{\"id\":\"0\",\"name\":\"(\"}]");
        assertTrue(HostLog.lines().contains("[error] 保存失败，公式中的括号不成对。"));
        view.fireCustomEvent("customcontrolap", "saveFormula",
                "[{\"id\":\"91\",\"name\":\"Revenue\"},{\"id\":\"0\",\"name\":\"*\"},{\"id\":\"0\",\"name\":\"2\"}]");
        DynamicObject saved = EntityStore.rows("eb_dimcombinationentity").get(3);
        assertEquals("{91:Revenue}*2", saved.getString("formula"));
        assertEquals("[Revenue]*2", saved.getString("formula_show"));
        assertTrue(TemplateHost.printed("[sql] insert into t_eb_memberquote"));
    }

    /** A combination that a formula quotes, renamed: the quoting formula is written again with the new name. */
    @Test
    void renamedQuotedCombinationUpdatesTheFormulasQuotingIt() {
        FormView view = open("param:pkId=91", "f7:account", "closed:account=[201]", "f7:metric", "closed:metric=[301]");
        assertTrue(TemplateHost.printed("[tip] 已被维度组合[Double revenue]引用，不允许修改成员类型及公式。"));
        IDataModel model = view.getModel();
        model.setValue("number", "DC01");
        model.setValue("name", "Revenue total");
        model.setValue("member", EntityStore.copy(EntityStore.find("epm_entitymembertree", 101L)), 0);
        view.getControl("btn_ok").fireClick();
        assertEquals("successful", view.getReturnData());
        assertEquals("{91:Revenue total}*2", EntityStore.find("eb_dimcombinationentity", 93L).getString("formula"));
        assertEquals("[Revenue total]*2", EntityStore.find("eb_dimcombinationentity", 93L).getString("formula_show"));
    }

    /** A new combination starts with the type its metadata gives (number, default:); switched, the formula panel shows. */
    @Test
    void newCombinationSwitchedToFormula() {
        open("control:dimgrouptype=ComboEdit", "default:dimgrouptype=1", "set:dimgrouptype=2");
        List<String> lines = HostLog.lines();
        assertTrue(lines.subList(lines.indexOf("[step] set:dimgrouptype=2"), lines.size()).contains("[visible] flexpanel_formula = true"));
    }

    @Test
    void emptyMemberAndTakenNumberAreRefused() {
        FormView view = open();
        IDataModel model = view.getModel();
        model.setValue("number", "DC01");
        model.setValue("name", "Another");
        view.getControl("btn_ok").fireClick();
        assertTrue(TemplateHost.printed("[error] 保存失败，编码已存在。"));
        model.setValue("number", "DC06");
        model.setValue("account", EntityStore.copy(EntityStore.find("epm_accountmembertree", 201L)));
        view.getControl("btn_ok").fireClick();
        assertTrue(HostLog.lines().contains("[error] 保存失败，维度设置中维度 “Entity” 的成员为空。"));
    }
}
