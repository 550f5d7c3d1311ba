package kd.epm.eb.formplugin.model.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class EpmRoleEditNewPluginTest {

    private static final String DATA = "src/test/resources/perm/perm-tree.json";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    /** Adding with the budget (eb) app and its cloud ticked clears both ticks and the root's before they are added. */
    @Test
    void addNodeClearsTheTickedBudgetAppAndItsCloud() {
        assertEquals(0, Host.run("--data", DATA, "form", "perm_roleedit", EpmRoleEditNewPlugin.class.getName(),
                "control:allfuncpermtree=TreeView", "node:allfuncpermtree=1#cloud", "check:allfuncpermtree=1#cloud",
                "check:allfuncpermtree=11#app", "click:btn_addnode"));
        List<String> lines = HostLog.lines();
        assertEquals(Arrays.asList("[tree] allfuncpermtree unchecked 11#app",
                "[tree] allfuncpermtree unchecked 1#cloud", "[tree] allfuncpermtree unchecked root#FIRST"),
                lines.subList(lines.indexOf("[step] click:btn_addnode") + 1, lines.size()));
    }

    /** Opening the budget (eb) app shows its entities from the metadata tables: not templates, not new-budget pages. */
    @Test
    void openingTheBudgetAppShowsItsEntities() {
        assertEquals(0, Host.run("--data", DATA, "--data", "src/test/resources/perm/perm-eb-forms.json", "form",
                "perm_roleedit", EpmRoleEditNewPlugin.class.getName(), "control:allfuncpermtree=TreeView",
                "node:allfuncpermtree=1#cloud", "node:allfuncpermtree=11#app"));
        List<String> lines = HostLog.lines();
        assertEquals(Arrays.asList("[tree] allfuncpermtree node 501|eb_budgetform@11#entity \"Budget form\" under 11#app"),
                lines.subList(lines.indexOf("[step] node:allfuncpermtree=11#app") + 1, lines.size()));
    }
}
