package kd.epm.eb.formplugin.analysereport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.store.EntityStore;

class AnalyseReportTemplateImportLogListTest {

    /** The log list of a model shows only that model's imports, the latest first, then by template number. */
    @Test
    void listShowsTheModelsImportsLatestFirst() {
        EntityStore.clear();
        HostLog.clear();
        assertEquals(0, Host.run("--data", "src/test/resources/lists/models.json", "list", "eb_rpttemplateimportlog",
                AnalyseReportTemplateImportLogList.class.getName(), "param:model=1"));
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow r : ((ListView) Host.lastView()).getBillList().getCurrentListAllRowCollection()) {
            ids.add(r.getPrimaryKeyValue());
        }
        assertEquals(java.util.Arrays.asList(12L, 13L, 11L), ids);
    }
}
