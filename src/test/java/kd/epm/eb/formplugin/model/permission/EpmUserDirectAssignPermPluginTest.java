package kd.epm.eb.formplugin.model.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class EpmUserDirectAssignPermPluginTest {

    private static final String DATA = "src/test/resources/perm/perm-tree.json";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    /** A budget model picked, budget (eb) app and cloud ticked: adding clears the ticks and folds the budget app. */
    @Test
    void addNodeClearsTheTickedBudgetAppAndItsCloud() {
        assertEquals(0, Host.run("--data", DATA, "form", "perm_userdirectassign",
                EpmUserDirectAssignPermPlugin.class.getName(), "control:allfuncpermtree=TreeView",
                "control:dataruletree=TreeView", "set:orglist[0].org_id=\"100\"", "row:orglist=0",
                "node:allfuncpermtree=1#cloud", "check:allfuncpermtree=1#cloud", "check:allfuncpermtree=11#app",
                "click:btn_addnode"));
        List<String> lines = HostLog.lines();
        assertEquals(Arrays.asList("[tree] allfuncpermtree unchecked 1#cloud",
                "[tree] allfuncpermtree unchecked root#FIRST", "[tree] allfuncpermtree unchecked 11#app",
                "[tree] allfuncpermtree collapsed 11#app"),
                lines.subList(lines.indexOf("[step] click:btn_addnode") + 1, lines.size()));
    }
}
