package kd.epm.eb.formplugin.dimension.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;

class MemberActionsTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    private static void screen(String dimension, String... steps) {
        String[] head = {"--data", "src/test/resources/dimensions/model.json", "--data", "src/test/resources/dimensions/audittrail.json",
            "form", "epm_dimensionmanager", MemberScreenPlugin.class.getName(), "param:model=1", "param:dimension=" + dimension};
        String[] args = new String[head.length + steps.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        assertEquals(0, Host.run(args));
    }

    private static boolean printed(String start) {
        return HostLog.lines().stream().anyMatch(l -> l.startsWith(start));
    }

    @Test
    void editOpensTheMemberForm() {
        screen("12", "set:member=121", "item:btn_editmember");
        assertTrue(printed("[form] epm_userdefinedmembertree"));
    }

    @Test
    void renameTakesTheCostCentersName() {
        screen("10", "set:member=101", "item:btn_costorg", "confirm:updateNameByCostConfirmBack=OK");
        assertEquals("East region", EntityStore.find("epm_entitymembertree", 101L).getString("name"));
        assertEquals("East region", EntityStore.find("eb_viewmember", 312L).getString("name"));
        assertTrue(printed("[success] 更新成功。"));
    }

    @Test
    void renameByAdminOrgTakesTheAdminOrgsName() {
        screen("10", "set:member=101", "item:btn_adminorg", "confirm:updateNameByAdminConfirmBack=OK");
        assertEquals("East office", EntityStore.find("epm_entitymembertree", 101L).getString("name"));
    }

    @Test
    void cutMemberIsPastedUnderAnotherViewMember() {
        screen("12", "set:view=200", "set:member=221", "item:btn_cut", "set:member=222", "item:btn_paste",
            "confirm:pasteMemberConfirmBack=OK");
        assertEquals("Product!G1!P1", EntityStore.find("eb_viewmember", 221L).getString("longnumber"));
        assertEquals(3, EntityStore.find("eb_viewmember", 221L).getInt("level"));
        assertEquals(2, EntityStore.find("eb_viewmember", 221L).getInt("dseq"));
        assertTrue(printed("[success] 粘贴成功。"));
    }

    /** Adding runs the dimension's add checks (ChangeType refuses), then opens the member form new under the member. */
    @Test
    void addChildOpensTheMemberFormNew() {
        screen("11", "set:member=111", "item:btn_addmember");
        assertTrue(printed("[tip] 本期、期初、期末、本年累计、预算扣减、预算控制、占用、执行、数据采集不允许新增下级"));
        screen("12", "set:member=121", "item:btn_addmember");
        assertTrue(HostLog.lines().stream().anyMatch(l -> l.startsWith("[form] epm_userdefinedmembertree") && l.contains("ADDNEW")
            && l.contains("parentId=121")));
    }

    /** The AuditTrail paste check reads the member cut. */
    @Test
    void auditTrailViewPasteSeesTheCutMember() {
        screen("14", "set:view=600", "set:member=141", "item:btn_cut", "set:member=142", "item:btn_paste",
            "confirm:pasteMemberConfirmBack=OK");
        assertEquals("AuditTrail!G!AT_A", EntityStore.find("eb_viewmember", 141L).getString("longnumber"));
    }

    @Test
    void refusals() {
        screen("11", "set:view=300", "set:member=311", "item:btn_cut", "item:btn_paste");
        assertTrue(printed("[tip] 本期、期初、期末、本年累计、预算控制、数据采集不允许新增下级"));
        screen("11", "set:member=111", "item:btn_editmember");
        assertTrue(printed("[tip] 不允许修改预置成员。"));
        screen("12", "set:view=200", "set:member=222", "item:btn_paste");
        assertTrue(printed("[tip] 请先剪切成员。"));
    }
}
