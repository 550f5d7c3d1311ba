package kd.epm.eb.formplugin.memberf7.newf7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/** The member F7 forms the product opens, each with its plug-ins (memberf7.json: model 7's Entity members). */
class MemberF7FormsTest {

    private static final String P = "kd.epm.eb.formplugin.memberf7.newf7.";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static FormView run(String... args) {
        List<String> all = new ArrayList<>(Arrays.asList("--data", "src/test/resources/dimensions/memberf7.json"));
        all.addAll(Arrays.asList(args));
        all.addAll(Arrays.asList("control:lefttree=TreeView", "control:searchlist=Search", "control:viewmembers=BillList",
            "control:billlistap=BillList", "control:rightselect=F7SelectedList", "control:entryentity=EntryGrid",
            "control:view=BasedataEdit", "control:treesearch=Search"));
        assertEquals(0, Host.run(all.toArray(new String[0])));
        return (FormView) Host.lastView();
    }

    private static boolean printed(String line) {
        return HostLog.lines().contains(line);
    }

    @Test
    void singleListOpenedByTheRuleChooserReturnsTheMemberPicked() {
        FormView chooser = run("form", "eb_rulechosevariable", "kd.epm.eb.formplugin.rulemanage.RuleChoseVariableOrMemberPlugin",
            "param:model=7", "param:dimension=Entity", "plugin:eb_singlememberf7=" + P + "MemberListF7",
            "set:radiogroupfield=\"1\"", "click:btnnext", "view:eb_singlememberf7", "click:btn_sure",
            "node:lefttree=702", "search:searchlist=Shang", "row:billlistap=0", "click:btn_sure");
        assertTrue(printed("[list] epm_entitymembertree 4 rows"), "model 7's members, not model 8's");
        assertTrue(printed("[list] epm_entitymembertree 2 rows"), "East and its child");
        assertTrue(printed("[tip] 请选择成员。"));
        assertTrue(printed("[return] (selectMember, [703])"));
        ListSelectedRowCollection rows = (ListSelectedRowCollection) chooser.getShownViews().get(0).getReturnData();
        assertEquals(702L, rows.get(0).getDataMap().get("pid"));
    }

    private static void multiple(String... steps) {
        MemberF7Parameter p = new MemberF7Parameter();
        p.setModelId(7L);
        p.setDimensionId(70L);
        p.setEntityNumber("epm_entitymembertree");
        List<String> args = new ArrayList<>(Arrays.asList("list", "epm_entitymembertree:eb_multiplememberf7",
            P + "MemberVirtualListF7," + P + "MemberSelectedF7", "param:f7Parameter=" + SerializationUtils.serializeToBase64(p)));
        args.addAll(Arrays.asList(steps));
        run(args.toArray(new String[0]));
    }

    @Test
    void multipleListKeepsTheMembersPickedUnderEachNode() {
        multiple("node:lefttree=702", "row:billlistap=1", "expand:lefttree=702", "node:lefttree=701", "search:searchlist=West",
            "row:billlistap=0", "click:btn_sure");
        assertTrue(printed("[tree] lefttree node 703 \"Shanghai\" under 702"));
        assertTrue(printed("[list] rightselect picked [703=Shanghai(E11), 704=West(E20)]"));
        assertTrue(printed("[return] [703, 704]"));
    }

    @Test
    void multipleListFollowsRemovalSelectAllAndClearing() {
        multiple("node:lefttree=701", "row:billlistap=1", "row:billlistap=2", "remove:rightselect=702", "node:lefttree=702",
            "selectall:billlistap", "clearselection:billlistap", "click:btn_sure");
        assertTrue(printed("[list] rightselect picked [704=West(E20), 702=East(E10), 703=Shanghai(E11)]"));
        assertTrue(printed("[return] [704]"));
    }

    private static FormView range(String... steps) {
        RangeF7Param param = new RangeF7Param();
        param.setCon_list(Collections.singletonList(new MemberCondition(704L, "E20", "West", null, "10")));
        param.setMustSelected(true);
        List<String> args = new ArrayList<>(Arrays.asList("--data", "src/test/resources/dimensions/memberpickers.json", "form", "eb_memberrangef7", P + "MemberTreeF7," + P + "MemberRangeF7",
            "param:modelId=7", "param:dimension=Entity", "param:rangeF7Param=" + SerializationUtils.serializeToBase64(param)));
        args.addAll(Arrays.asList(steps));
        return run(args.toArray(new String[0]));
    }

    @Test
    void rangeTakesTheCheckedMembersWithTheirScope() {
        FormView view = range("check:lefttree=702", "expand:lefttree=702", "set:cbchildren=true", "check:lefttree=703",
            "check:lefttree=702", "search:searchlist=Shang", "click:btn_moveup", "click:btn_sure");
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : (Iterable<DynamicObject>) view.getReturnData()) {
            rows.add(row.getString("number") + "/" + row.getString("scope") + "/" + row.getString("pid"));
        }
        assertEquals(Arrays.asList("E20/10/null", "E11/50/702", "E10/10/701"), rows);
    }

    @Test
    void rangeTreeSearchesHidesDisabledAndFollowsViewAndShowType() {
        range("search:treesearch=a", "click:treedown", "click:treeup", "expand:lefttree=704", "set:cbshowdisable=true",
            "expand:lefttree=704", "f7:view", "set:view=@eb_dimensionview:790", "set:showtype=\"1\"");
        List<String> focus = new ArrayList<>();
        HostLog.lines().stream().filter(l -> l.startsWith("[tree] lefttree focus ")).forEach(l -> focus.add(l.substring(22)));
        assertEquals(Arrays.asList("701", "702", "703", "702", "701", "791", "791"), focus);
        assertEquals(1, HostLog.lines().stream().filter(l -> l.contains("Old Town")).count(), "Old Town only with show disabled");
        assertTrue(printed("[tree] lefttree node 705 \"Old Town\" under 704"));
        assertTrue(HostLog.lines().stream().anyMatch(l -> l.endsWith(" filter=[dimension = 70] callback=view")), "the dimension's views");
        assertTrue(printed("[tree] lefttree node 791 \"ALL\""));
    }

    @Test
    void rangeClearedMustStillHaveAMember() {
        range("search:searchlist=Nowhere", "click:btn_clearselected", "click:btn_sure");
        assertTrue(printed("[tip] 未找到匹配项"));
        assertTrue(printed("[tip] 请选择成员。"));
        assertFalse(HostLog.lines().stream().anyMatch(l -> l.startsWith("[return]")));
    }
}
