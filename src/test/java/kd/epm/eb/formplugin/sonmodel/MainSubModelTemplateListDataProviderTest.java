package kd.epm.eb.formplugin.sonmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.list.BillList;
import kd.bos.orm.store.EntityStore;

class MainSubModelTemplateListDataProviderTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static List<Object> open(String... options) {
        List<String> args = new ArrayList<>(Arrays.asList("--data", "src/test/resources/settings/templates.json", "list",
                "eb_templateentity", MainSubModelTemplateListPlugin.class.getName(), "param:mainmodel=M01",
                "param:submodel=M02"));
        args.addAll(Arrays.asList(options));
        Host.run(args.toArray(new String[0]));
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : ((BillList) Host.lastView().getControl("billlistap")).getCurrentListAllRowCollection()) {
            ids.add(row.getPrimaryKeyValue());
        }
        return ids;
    }

    @Test
    void theMainModelsTemplatesAreFilteredByTheirSyncToTheSubModel() {
        assertEquals(Arrays.asList(11L, 12L), open("app:eb"));
        assertEquals(Arrays.asList(11L), open("app:eb", "param:syncstatus=1"));
        assertEquals("1", Host.lastView().getPageCache().get("realCount"));
        assertEquals(Arrays.asList(12L), open("app:eb", "param:syncstatus=0"));
    }

    @Test
    void theTemplatesTheSyncPageKeepsAsSelectedAreSelectedAgain() {
        open("parent:eb_submodelsync", "parentcache:bos_list_selectids=[12]");
        assertEquals(Arrays.asList(12L), Arrays.asList(
                ((BillList) Host.lastView().getControl("billlistap")).getSelectedRows().getPrimaryKeyValues()));
    }

    @Test
    void withoutTheSyncPageTheListIsRefused() {
        open();
        assertEquals("[exception] kd.bos.exception.KDBizException: 子体系的同步页面不存在。", HostLog.lines().get(HostLog.lines().size() - 1));
    }
}
