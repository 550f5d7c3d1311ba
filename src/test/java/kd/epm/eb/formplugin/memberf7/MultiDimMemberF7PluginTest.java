package kd.epm.eb.formplugin.memberf7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.pojo.MultiDim.MultiDimMembResult;

class MultiDimMemberF7PluginTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    private static FormView open(String... steps) {
        List<String> args = new ArrayList<>(Arrays.asList("--data", "src/test/resources/dimensions/model.json", "form",
            "eb_multidimf7", MultiDimMemberF7Plugin.class.getName(), "param:KEY_MODEL_ID=1",
            "param:mutildimf7_dimNums=[\"Entity\",\"Product\"]", "param:mutildimf7_showVr=false",
            "control:showdisable=CheckBoxEdit", "control:selentryentity=EntryGrid"));
        for (int i = 0; i < 6; i++) {
            args.add("control:treeleft" + i + "=TreeView");
            args.add("control:labelleftchoose" + i + "=Label");
        }
        args.addAll(Arrays.asList(steps));
        assertEquals(0, Host.run(args.toArray(new String[0])));
        return (FormView) Host.lastView();
    }

    @Test
    void pickedCombinationIsReturned() {
        FormView view = open("set:membertype1=\"1\"", "search:searchapleft1=Bik", "check:treeleft0=101",
            "check:treeleft1=121", "click:buttonadd", "click:btn_sure");
        assertTrue(HostLog.lines().contains("[tree] treeleft0 node 0 \"root\" (3 nodes)"));
        assertTrue(HostLog.lines().contains("[tree] treeleft1 focus 121"));
        MultiDimMembResult result = (MultiDimMembResult) view.getReturnData();
        assertEquals(Arrays.asList("Entity", "Product"), result.getDimNums());
        assertEquals(101L, result.getMemberRows().get(0).get(0).getMemberId());
        assertEquals(121L, result.getMemberRows().get(0).get(1).getMemberId());
        assertTrue(result.getMemberRows().get(0).get(1).isMember());
    }

    @Test
    void refusals() {
        open("check:treeleft0=101", "click:buttonadd", "click:btn_sure");
        assertTrue(HostLog.lines().contains("[tip] 还未选择Product成员"));
        assertTrue(HostLog.lines().contains("[tip] 请先选择行数据"));
    }
}
