package kd.epm.eb.formplugin.memberf7.newf7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

class VirtualTreeF7Test {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    static String param() {
        MemberF7Parameter p = new MemberF7Parameter();
        p.setModelId(9L);
        p.setDimensionId(90L);
        p.setDimensionNumber("Entity");
        p.setEntityNumber("bcm_entitymembertree");
        return SerializationUtils.serializeToBase64(p);
    }

    private static TreeView open(String... steps) {
        String[] head = {"--data", "src/test/resources/dimensions/virtual.json", "form", "eb_virtualmemberf7",
            VirtualTreeF7.class.getName(), "param:f7Parameter=" + param(), "control:lefttree=TreeView"};
        String[] args = new String[head.length + steps.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        assertEquals(0, Host.run(args));
        return ((FormView) Host.lastView()).getControl("lefttree");
    }

    @Test
    void openShowsTheRootLevelThenExpandsSearchesAndPicks() {
        TreeView tree = open("expand:lefttree=502", "search:treesearch=Shang", "click:treedown", "node:lefttree=504");
        assertTrue(HostLog.lines().contains("[tree] lefttree node 501 \"Group\" (3 nodes)"));
        assertTrue(HostLog.lines().contains("[tree] lefttree node 503 \"Shanghai\" under 502"));
        assertEquals("504", tree.getTreeState().getFocusNodeId());
        assertEquals(null, tree.findNode("505"));
    }

    @Test
    void searchWithoutMatchTellsTheUser() {
        open("search:treesearch=Nowhere");
        assertTrue(HostLog.lines().contains("[tip] 未找到匹配项"));
    }
}
