package kd.epm.eb.formplugin.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class ModelFilterContainerPluginTest {

    private static final String PLUGIN = ModelFilterContainerPlugin.class.getName();

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static List<String> run(String app, String... steps) {
        String[] head = {"--data", "src/test/resources/control/warning.json", "list", "bgc_controlwarnningscheme", PLUGIN,
            "app:" + app, "filtercolumn:model.name", "filtercolumn:businessmodel.name"};
        String[] args = new String[head.length + steps.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        assertEquals(0, Host.run(args));
        return HostLog.lines();
    }

    @Test
    void openOffersTheAppsModelsAndBusinessModelsAtTheUsersLastChoice() {
        List<String> lines = run("bgmd");
        assertTrue(lines.contains("[list] filter model.name items [2=Report model, 3=Plan model] default 2"), lines.toString());
        assertTrue(lines.contains("[list] filter businessmodel.name items [21=Cost plan, 20=Sales plan] default 20"),
                lines.toString());
        assertTrue(lines.contains("[list] bgc_controlwarnningscheme 2 rows"), lines.toString());
    }

    @Test
    void searchingAnotherModelRemembersItForTheUser() {
        List<String> lines = run("bgmd", "filter:model.name=3");
        assertEquals("[list] bgc_controlwarnningscheme 1 rows", lines.get(lines.size() - 1));
        DynamicObject select = EntityStore.find("eb_userselect", 50L);
        assertEquals(3L, select.getLong("model"));
        assertEquals(0L, select.getLong("bizmodel"));
    }

    @Test
    void anAppWithoutBusinessModelsOrModelsNarrowsThePanel() {
        List<String> eb = run("eb");
        assertTrue(eb.contains("[list] filter model.name items [1=Budget model] default 1"), eb.toString());
        assertTrue(eb.stream().noneMatch(l -> l.startsWith("[list] filter businessmodel.name")), eb.toString());
        reset();
        List<String> none = run("bgc");
        assertTrue(none.contains("[tip] 当前无任何体系。"), none.toString());
    }
}
