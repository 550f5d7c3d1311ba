package kd.epm.eb.formplugin.controlParamsSetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class ControlParamsSetttingPluginTest {

    private static final String[] OPEN = {"--data", "src/test/resources/settings/controlparams.json", "form",
        "eb_controlparamssetting", ControlParamsSetttingPlugin.class.getName(), "app:eb",
        "control:adjust_modifier=Label", "control:adjust_modifytime=Label", "control:model=BasedataEdit:epm_model",
        "control:bussiness_model=BasedataEdit:eb_businessmodel"};

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static int open(String... steps) {
        String[] args = new String[OPEN.length + steps.length];
        System.arraycopy(OPEN, 0, args, 0, OPEN.length);
        System.arraycopy(steps, 0, args, OPEN.length, steps.length);
        return Host.run(args);
    }

    @Test
    void openShowsTheSettingsOfTheUsersLastModel() {
        assertEquals(0, open());
        List<String> lines = HostLog.lines();
        assertTrue(lines.contains("[value] model = epm_model(1)"), lines.toString());
        assertTrue(lines.contains("[text] adjust_modifier = Administrator"), lines.toString());
        assertTrue(lines.contains("[text] adjust_modifytime = 2024-02-01 10:30:00"), lines.toString());
        assertEquals(true, Host.lastView().getModel().getValue("adjust_checkbox"));
        assertEquals(false, Host.lastView().getModel().getValue("redistribute_checkbox"));
    }

    @Test
    void openWithoutAChosenModelAsksForOne() {
        assertEquals(0, Host.run(Arrays.copyOfRange(OPEN, 2, OPEN.length)));
        assertEquals("[tip] 请先选择体系", HostLog.lines().get(HostLog.lines().size() - 1));
    }

    @Test
    void saveStoresTheCheckedReleaseRules() {
        assertEquals(0, open("set:adjust_checkbox=false", "set:redistribute_checkbox=true", "item:save_btn"));
        assertTrue(HostLog.lines().contains("[success] 保存成功。"));
        DynamicObject row = EntityStore.find("reduce_occupation_budget", 60L);
        assertFalse(row.getBoolean("reduce_adjust"));
        assertTrue(row.getBoolean("reduce_redistribute"));
        assertEquals(1, EntityStore.rows("reduce_occupation_budget").size());
    }

    @Test
    void pickingAnotherModelOffersManagedBudgetModelsAndLoadsItsSettings() {
        assertEquals(0, open("f7:model", "closed:model=[2]"));
        List<String> lines = HostLog.lines();
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[form] bos_listf7")
                && l.contains("filter=[reporttype = '2', id in [1, 2, 3]]")), lines.toString());
        assertTrue(lines.contains("[text] adjust_modifytime = "), lines.toString());
        assertEquals("[value] adjust_checkbox = false", lines.get(lines.size() - 1));
        assertEquals(2L, EntityStore.find("eb_userselect", 50L).getLong("model"));
    }
}
