package kd.epm.eb.formplugin.dimension.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class ViewMemberEditPluginTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static DynamicObject icMember() {
        return QueryServiceHelper.queryOne("eb_viewmember", "parent,longnumber,level",
            new QFilter[]{new QFilter("view", "=", 501L), new QFilter("number", "=", "E2")});
    }

    @Test
    void theInternalCompanyViewFollowsTheOrgsCategory() {
        String[] open = {"--data", "src/test/resources/dimensions/model.json", "form", "eb_viewmember",
            ViewMemberEditPlugin.class.getName(), "pk:313", "param:model=1"};
        assertEquals(0, Host.run(concat(open, "set:isinnerorg=true", "op:save")));
        assertEquals("IC!ICEntity!E2", icMember().getString("longnumber"));
        assertEquals(4, icMember().getInt("level"));
        assertEquals(false, EntityStore.find("eb_viewmember", 520L).getBoolean("isleaf"));
        EntityStore.clear();
        assertEquals(0, Host.run(concat(open, "set:isinnerorg=true", "op:save", "set:isinnerorg=false",
            "set:isouterorg=true", "op:save")));
        assertEquals(521L, icMember().getLong("parent"));
        assertEquals("IC!ICOEntity!E2", icMember().getString("longnumber"));
    }

    private static String[] concat(String[] head, String... steps) {
        String[] args = new String[head.length + steps.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return args;
    }
}
