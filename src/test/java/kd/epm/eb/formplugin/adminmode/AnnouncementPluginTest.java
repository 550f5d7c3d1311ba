package kd.epm.eb.formplugin.adminmode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.utils.ObjectSerialUtil;

class AnnouncementPluginTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static List<String> open(String... steps) {
        List<String> args = new ArrayList<>(Arrays.asList("--data", "src/test/resources/settings/announcement.json", "form",
                "eb_announcement", AnnouncementPlugin.class.getName(), "param:modelid=1",
                "control:mntscheme=BasedataEdit:eb_mntscheme", "control:title=MuliLangTextEdit",
                "control:starttime=DateTimeEdit", "control:endtime=DateTimeEdit"));
        args.addAll(Arrays.asList(steps));
        assertEquals(0, Host.run(args.toArray(new String[0])));
        return HostLog.lines();
    }

    @Test
    void anInstantAnnouncementIsSentAndItsPlanEnds() {
        List<String> lines = open("click:btnok");
        assertTrue(lines.contains("[value] content = Model M01 (Model 1) is upgraded tonight"), lines.toString());
        assertTrue(lines.contains("[message] to users [1, 2]: Upgrade | Model M01 (Model 1) is upgraded tonight"));
        assertEquals("2", EntityStore.rows("eb_mnt_executeplan").get(0).getString("status"));
        assertEquals("[close] eb_announcement", lines.get(lines.size() - 1));
    }

    @Test
    void aTimedAnnouncementGetsAScheduleBeforeItsStart() {
        open("set:instantpush=false", "click:btnok");
        DynamicObject plan = EntityStore.rows("eb_mnt_executeplan").get(0);
        assertEquals("0", plan.getString("status"));
        DynamicObject schedule = EntityStore.rows("sch_schedule").get(0);
        assertEquals(plan.getDynamicObjectCollection("job_entry").get(0).getLong("plan.id"), schedule.getLong("id"));
        DynamicObject content = EntityStore.rows("eb_announcement_content").get(0);
        assertEquals(10 * 60 * 1000L, content.getDate("starttime").getTime() - schedule.getDate("starttime").getTime());
    }

    @Test
    void theAnnouncementIsSavedAsANewScheme() {
        Map<String, Object> scheme = new HashMap<>();
        scheme.put("number", "S02");
        scheme.put("name", "Upgrade notice");
        List<String> lines = open("click:btn_save",
                "closed:announcementaddclosecallback_eb=\"" + ObjectSerialUtil.toByteSerialized(scheme) + "\"");
        assertTrue(lines.contains("[form] eb_announcement_add Modal callback=announcementaddclosecallback_eb"), lines.toString());
        assertEquals("[success] 保存成功。", lines.get(lines.size() - 1));
        DynamicObject saved = EntityStore.rows("eb_mntscheme").get(1);
        assertEquals("S02", saved.getString("number"));
        assertEquals("Model M01 (Model 1) is upgraded tonight", saved.getString("content"));
    }

    @Test
    void aTooLongTitleIsRefused() {
        List<String> lines = open("set:title=" + String.join("", java.util.Collections.nCopies(51, "x")), "click:btnok");
        assertEquals("[error] 公告主题长度不能超过50", lines.get(lines.size() - 1));
        assertTrue(EntityStore.rows("eb_announcement_content").isEmpty());
    }
}
