package kd.epm.eb.formplugin.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class RuleControlAccountsInfoPluginTest {

    private static final String PLUGIN = RuleControlAccountsInfoPlugin.class.getName();
    private static final String DATA = "src/test/resources/control/accounts.json";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static int open(String... steps) {
        String[] head = {"--data", DATA, "form", "eb_rulecontrolaccounts", PLUGIN, "param:modelId=1",
                "param:accountIds=[\"100\",\"110\",\"111\"]", "control:treeleft=TreeView", "control:searchapleft=Search"};
        String[] args = new String[head.length + steps.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Host.run(args);
    }

    private static TreeNode root() {
        return ((TreeView) Host.lastView().getControl("treeleft")).findNode("100");
    }

    @Test
    void openShowsOnlyTheRuleAccountsUnderTheRootExpanded() {
        assertEquals(0, open());
        TreeNode root = root();
        assertEquals("Account Account", root.getText());
        assertTrue(root.isIsOpened());
        TreeNode costs = root.getTreeNode("110");
        assertNotNull(costs);
        assertTrue(costs.isIsOpened());
        assertEquals("Travel\n\nTravel", root.getTreeNode("111").getText());
        assertNull(root.getTreeNode("112"));
        assertNull(root.getTreeNode("120"));
    }

    @Test
    void collapseAllThenExpandAll() {
        assertEquals(0, open("click:allshrink"));
        assertFalse(root().getTreeNode("110").isIsOpened());
        assertEquals(0, open("click:allshrink", "click:allexpand"));
        assertTrue(root().getTreeNode("110").isIsOpened());
    }

    @Test
    void searchFocusesTheMatchAndTellsWhenThereIsNoOther() {
        assertEquals(0, open("search:searchapleft=Trav", "click:searchnext", "search:searchapleft=Nothing"));
        List<String> lines = HostLog.lines();
        assertTrue(lines.contains("[tree] treeleft focus 111"), lines.toString());
        assertTrue(lines.contains("[tip] 当前已经是最后一条数据。"), lines.toString());
        assertEquals("[tip] 没有响应数据", lines.get(lines.size() - 1));
    }
}
