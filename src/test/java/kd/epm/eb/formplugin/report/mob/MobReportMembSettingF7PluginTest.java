package kd.epm.eb.formplugin.report.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

class MobReportMembSettingF7PluginTest {

    private static final String DATA = "src/test/resources/examine/model.json";
    private static final String DIMS = "[{\"number\":\"Entity\",\"name\":\"Entity\",\"id\":\"10\",\"members\":\"{\\\"E00\\\":\\\"10\\\"}\"},"
            + "{\"number\":\"Account\",\"name\":\"Account\",\"id\":\"11\"}]";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    private static int open(String... steps) {
        String[] head = {"--data", DATA, "form", "eb_mobreportmembsetting", MobReportMembSettingF7Plugin.class.getName(),
                "app:eb", "param:KEY_MODEL_ID=1", "param:listDimInfos=" + JSON.toJSONString(DIMS),
                "control:maincontentpanel=Container"};
        String[] args = new String[head.length + steps.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Host.run(args);
    }

    @Test
    void clickingADimensionFieldOpensItsMemberF7WithinTheRange() {
        assertEquals(0, open("click:ebf7_entity"));
        FormShowParameter f7 = ((FormView) Host.lastView()).getShownViews().get(0).getFormShowParameter();
        assertEquals("eb_singlememberf7", f7.getFormId());
        assertEquals("ebf7_entity", f7.getCloseCallBack().getActionId());
        MemberF7Parameter param = SerializationUtils.deSerializeFromBase64(f7.getCustomParam("f7Parameter"));
        assertEquals("Entity", param.getDimensionNumber());
        assertEquals(Collections.singletonMap(101L, 10), param.getSelectRange());
    }

    @Test
    void thePickedMemberIsShownAndReturnedOnOk() {
        assertEquals(0, open("click:ebf7_entity", "closed:ebf7_entity=[102]", "click:btn_ok"));
        assertTrue(HostLog.lines().contains("[value] ebf7_entity = Head office"));
        JSONObject entity = JSON.parseObject((String) Host.lastView().getReturnData()).getJSONObject("Entity");
        assertEquals("E01", entity.getString("number"));
        assertEquals("Head office", entity.getString("name"));
        assertEquals("102", entity.getString("id"));
        assertEquals("101", entity.getString("pid"));
        assertTrue(HostLog.lines().contains("[close] eb_mobreportmembsetting"));
    }
}
