package kd.epm.eb.formplugin.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class PredictParamFactorPluginTest {

    /** Entity, Account, Version and Metric rows of the factor, each given one member through the member F7. */
    private static final String[] PICKS = {"row:entryentity=0", "click:dimmember", "closed:memberCloseCallback=[100]",
        "row:entryentity=1", "click:dimmember", "closed:memberCloseCallback=[200]",
        "row:entryentity=2", "click:dimmember", "closed:memberCloseCallback=[400]",
        "row:entryentity=3", "click:dimmember", "closed:memberCloseCallback=[500]"};

    @BeforeEach
    void reset() {
        ForecastData.load();
    }

    private static int open(String... steps) {
        List<String> args = new ArrayList<>(Arrays.asList("form",
                "eb_predictfactor", PredictParamFactorPlugin.class.getName(), "app:eb", "param:KEY_MODEL_ID=1",
                "control:model=BasedataEdit:epm_model", "control:dataset=BasedataEdit:eb_dataset"));
        args.addAll(Arrays.asList(steps));
        return Host.run(args.toArray(new String[0]));
    }

    private static String[] with(String[] head, String... tail) {
        List<String> all = new ArrayList<>(Arrays.asList(head));
        all.addAll(Arrays.asList(tail));
        return all.toArray(new String[0]);
    }

    @Test
    void aNewFactorNeedsAMemberOfEveryDimensionAndIsReturnedToTheTarget() {
        assertEquals(0, open(with(new String[]{"param:factors=\"[]\"", "set:name=Cost", "click:btn_ok"},
                with(PICKS, "click:btn_ok"))));
        assertTrue(HostLog.lines().contains("[tip] 请选择“Entity”维度的维度成员范围。"), "no member of Entity yet");
        JSONObject factor = JSON.parseArray((String) Host.lastView().getReturnData()).getJSONObject(0);
        assertEquals("Cost", factor.getString("name"));
        assertEquals("5", factor.getString("dataset"));
        assertTrue(factor.getString("dimConf").contains("vAapplication"));
        assertEquals(factor.getString("hashId"), JSON.parseObject(Host.lastView().getParentView().getPageCache()
                .get("memoryFactor")).getString("hashId"), "remembered for the next factor");
    }

    @Test
    void anEditedFactorIsSavedUnlessAnotherOfItsTargetHasTheSameMembers() {
        String[] edit = {"status:EDIT", "param:targetid=1"};
        assertEquals(0, open(with(with(edit, "param:factorid=700", "set:name=Price"), with(PICKS, "click:btn_ok"))));
        assertEquals(700L, Host.lastView().getReturnData());
        assertEquals("Price", EntityStore.find("eb_predictfactor", 700L).getString("name"));

        HostLog.clear();
        assertEquals(0, open(with(with(edit, "param:factorid=701", "set:name=Cost"), with(PICKS, "click:btn_ok"))));
        assertTrue(HostLog.lines().contains("[tip] 具有相同的维度组合的影响因素：【Price】，请重新配置。"));
    }
}
