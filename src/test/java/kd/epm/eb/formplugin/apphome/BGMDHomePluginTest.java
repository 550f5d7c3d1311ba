package kd.epm.eb.formplugin.apphome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class BGMDHomePluginTest {

    private static final String[] FORM = {"form", "eb_bgmdhome", BGMDHomePlugin.class.getName(), "app:bgmd",
        "control:model=BasedataEdit:epm_model", "control:model_name=Label", "control:dsum=Label", "control:msum=Label"};

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static String[] args(boolean data, String... steps) {
        String[] head = data ? new String[]{"--data", "src/test/resources/settings/home.json"} : new String[0];
        String[] all = new String[head.length + FORM.length + steps.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(FORM, 0, all, head.length, FORM.length);
        System.arraycopy(steps, 0, all, head.length + FORM.length, steps.length);
        return all;
    }

    @Test
    void theHomePageShowsThePickedModel() {
        assertEquals(0, Host.run(args(true, "click:template", "set:model=4", "click:dimension")));
        List<String> lines = HostLog.lines();
        assertTrue(lines.contains("[text] model_name = Modelling"), lines.toString());
        assertTrue(lines.contains("[text] dsum = 2") && lines.contains("[text] msum = 3"));
        assertTrue(lines.contains("[form] bos_list MainNewTabPage list=eb_templateentity params={KEY_MODEL_ID=3}"));
        assertTrue(lines.contains("[text] dsum = 0") && lines.contains("[text] model_name = Modelling 2"));
        assertEquals("[form] bos_list MainNewTabPage list=epm_dimension params={KEY_MODEL_ID=4}", lines.get(lines.size() - 1));
        assertEquals(4L, EntityStore.find("eb_userselect", 50L).getLong("model"));
    }

    @Test
    void withoutAModelThePageAsksForOne() {
        assertEquals(0, Host.run(args(false, "click:template")));
        List<String> lines = HostLog.lines();
        assertTrue(lines.contains("[tip] 无可用体系，请先新建体系"), lines.toString());
        assertEquals("[tip] 请选择体系", lines.get(lines.size() - 1));
    }
}
