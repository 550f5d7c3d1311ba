package kd.epm.eb.formplugin.dataintegration.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class EbShareDimensionList2PluginTest {

    private static final String PLUGIN = EbShareDimensionList2Plugin.class.getName();
    private static final String DATA = "src/test/resources/integration/sharedimension.json";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    /** The model filter offers the enabled models and starts on the user's last model, whose shared dimensions show. */
    @Test
    void opensOnTheUsersModel() {
        assertEquals(0, Host.run("--data", DATA, "list", "eb_sharedimension", PLUGIN, "filtercolumn:model.shownumber"));
        assertTrue(HostLog.lines().contains("[list] filter model.shownumber items [1=Model 1, 2=Model 2] default 1"),
                HostLog.lines().toString());
        assertEquals(java.util.Collections.singletonList(21L), listIds());
    }

    /** Searching another model shows its rows, remembers it as the user's model, and lets the user add. */
    @Test
    void searchingAnotherModelSwitchesTheList() {
        assertEquals(0, Host.run("--data", DATA, "list", "eb_sharedimension", PLUGIN, "filtercolumn:model.shownumber",
                "filter:model.shownumber=2", "op:new=new"));
        assertEquals(java.util.Collections.singletonList(22L), listIds());
        assertTrue(QueryServiceHelper.exists("eb_userselect", new QFilter[]{new QFilter("model", "=", 2L)}));
        assertEquals("[operation] new success", HostLog.lines().get(HostLog.lines().size() - 1));
    }

    /** Without any model the user is told so, and adding is refused. */
    @Test
    void withoutAModelAddingIsRefused() {
        assertEquals(1, Host.run("list", "eb_sharedimension", PLUGIN, "filtercolumn:model.shownumber", "op:new=new"));
        assertTrue(HostLog.lines().contains("[tip] 不存在任何体系，请先新增体系。"));
        assertTrue(HostLog.lines().contains("[exception] kd.bos.exception.KDBizException: 请先选择体系"));
    }

    private static List<Object> listIds() {
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow r : ((ListView) Host.lastView()).getBillList().getCurrentListAllRowCollection()) {
            ids.add(r.getPrimaryKeyValue());
        }
        return ids;
    }
}
