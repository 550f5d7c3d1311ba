package kd.epm.eb.formplugin.dataintegration.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.billimpexp.BillImportTempPlugin;
import kd.epm.eb.formplugin.billimpexp.BillImportTempPluginTest;
import kd.epm.eb.formplugin.dataintegration.plugin.syssetting.IntegrationEasSysFormPlugin;
import kd.epm.eb.formplugin.dataintegration.plugin.syssetting.IntegrationEbSysFormPlugin;

class DataIntegrationMemberMapPluginTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    /** A new map of an EAS object's field to EB entities, its two system settings set in their child forms, then the steps. */
    private static void open(String... steps) {
        List<String> args = new ArrayList<>(Arrays.asList("--data", "src/test/resources/integration/syssetting.json", "form",
                "eb_integration_membermap", DataIntegrationMemberMapPlugin.class.getName(), "param:modelId=1", "param:type=\"1\"",
                "param:schemeType=\"5\"", "plugin:eb_integration_eassys=" + IntegrationEasSysFormPlugin.class.getName(),
                "plugin:eb_integration_ebsys=" + IntegrationEbSysFormPlugin.class.getName(),
                "plugin:eb_billimport=" + BillImportTempPlugin.class.getName(), "control:entryentity=EntryGrid",
                "control:obj=BasedataEdit:isc_metadata_schema", "control:bizfield=ComboEdit", "control:refbizfield=ComboEdit",
                "control:usemultbizfield=CheckBoxEdit", "control:useassistfield=CheckBoxEdit", "control:ebdim=BasedataEdit:epm_dimension",
                "control:ebdimview=BasedataEdit:eb_dimensionview", "set:number=AMAP", "set:name=Accounts",
                "view:eb_integration_eassys", "set:obj=@isc_metadata_schema:70", "set:bizfield=FAccount",
                "view:eb_integration_ebsys", "set:ebdim=@epm_dimension:5", "set:ebdimview=@eb_dimensionview:50", "view:"));
        args.addAll(Arrays.asList(steps));
        assertEquals(0, Host.run(args.toArray(new String[0])));
    }

    /**
     * The page's map exported with its settings; on a new page, with a row of its own, that file imported, and OK saves
     * the map with the settings its child forms give and the EB dimension as the map's.
     */
    @Test
    void mapExportedImportedIntoANewPageAndSaved() throws Exception {
        open("set:entryentity[0].sourcenumber=A1", "set:entryentity[0].targetnumber=E01", "click:btnexport");
        File file = BillImportTempPluginTest.download("map.xlsx");
        reset();
        open("set:entryentity[0].sourcenumber=A2", "set:entryentity[0].targetnumber=E01", "click:btnimport", "view:eb_billimport", "upload:attachmentpanelap=" + file, "click:import", "view:", "click:btnok");
        assertTrue(HostLog.lines().contains("[form] eb_integration_eassys InContainer params={ModelId=1, isSourceSystem=true, "
                + "SchemeType=5, SystemSetting=null}") && HostLog.lines().contains("[return] IMPORTSUSS"), HostLog.lines().toString());
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_integration_membermap", "dimension.number,sourcesetting,"
                + "entryentity.sourcenumber,entryentity.targetname", null);
        DynamicObject map = rows.get(1);
        assertEquals("2 Entity A1 Head office", rows.size() + " " + map.getString("dimension.number") + " "
                + map.getString("entryentity.sourcenumber") + " " + map.getString("entryentity.targetname"));
        assertTrue(map.getString("sourcesetting").contains("\"obj\":70,\"bizField\":\"FAccount\""), map.getString("sourcesetting"));
    }
}
