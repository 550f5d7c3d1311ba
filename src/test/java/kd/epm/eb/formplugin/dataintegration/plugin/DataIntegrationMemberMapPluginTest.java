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
import kd.epm.eb.formplugin.dataintegration.plugin.syssetting.IntegrationGlSysFormPlugin;

class DataIntegrationMemberMapPluginTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    private static final String EAS = "param:schemeType=\"5\" control:obj=BasedataEdit:isc_metadata_schema control:refbizfield=ComboEdit "
            + "control:usemultbizfield=CheckBoxEdit view:eb_integration_eassys set:obj=@isc_metadata_schema:70 set:bizfield=FAccount";

    /** A new map of an EAS object's field (or, given, a GL side) to EB entities, its two system settings set in their child forms, then the steps. */
    private static void open(String side, String... steps) {
        List<String> args = new ArrayList<>(Arrays.asList("--data", "src/test/resources/integration/syssetting.json", "form",
                "eb_integration_membermap", DataIntegrationMemberMapPlugin.class.getName(), "param:modelId=1", "param:type=\"1\"",
                "plugin:eb_integration_eassys=" + IntegrationEasSysFormPlugin.class.getName(),
                "plugin:eb_integration_glsys=" + IntegrationGlSysFormPlugin.class.getName(),
                "plugin:eb_integration_ebsys=" + IntegrationEbSysFormPlugin.class.getName(),
                "plugin:eb_billimport=" + BillImportTempPlugin.class.getName(), "control:entryentity=EntryGrid",
                "control:bizfield=ComboEdit", "control:useassistfield=CheckBoxEdit", "control:ebdim=BasedataEdit:epm_dimension",
                "control:ebdimview=BasedataEdit:eb_dimensionview", "set:number=AMAP", "set:name=Accounts"));
        args.addAll(Arrays.asList(side.split(" ")));
        args.addAll(Arrays.asList("view:eb_integration_ebsys", "set:ebdim=@epm_dimension:5", "set:ebdimview=@eb_dimensionview:50", "view:"));
        args.addAll(Arrays.asList(steps));
        assertEquals(0, Host.run(args.toArray(new String[0])));
    }

    /**
     * The page's map exported with its settings; on a new page, with a row of its own, that file imported, and OK saves
     * the map with the settings its child forms give and the EB dimension as the map's.
     */
    @Test
    void mapExportedImportedIntoANewPageAndSaved() throws Exception {
        open(EAS, "set:entryentity[0].sourcenumber=A1", "set:entryentity[0].targetnumber=E01", "click:btnexport");
        File file = BillImportTempPluginTest.download("map.xlsx");
        reset();
        open(EAS, "set:entryentity[0].sourcenumber=A2", "set:entryentity[0].targetnumber=E01", "click:btnimport", "view:eb_billimport", "upload:attachmentpanelap=" + file, "click:import", "view:", "click:btnok");
        assertTrue(HostLog.lines().contains("[form] eb_integration_eassys InContainer params={ModelId=1, isSourceSystem=true, "
                + "SchemeType=5, SystemSetting=null}") && HostLog.lines().contains("[return] IMPORTSUSS"), HostLog.lines().toString());
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_integration_membermap", "dimension.number,sourcesetting,"
                + "entryentity.sourcenumber,entryentity.targetname", null);
        DynamicObject map = rows.get(1);
        assertEquals("2 Entity A1 Head office", rows.size() + " " + map.getString("dimension.number") + " "
                + map.getString("entryentity.sourcenumber") + " " + map.getString("entryentity.targetname"));
        assertTrue(map.getString("sourcesetting").contains("\"obj\":70,\"bizField\":\"FAccount\""), map.getString("sourcesetting"));
    }

    /**
     * A target cell clicked opens the EB side's member F7, whose pick fills the row; the EAS side's business field
     * changed goes to the rows and clears their source members.
     */
    @Test
    void cellPickFillsTheRowAndBizFieldChangeClearsSources() {
        open(EAS, "set:entryentity[0].sourcenumber=A1", "cell:entryentity[0].targetnumber", "closed:memberSelect_targetnumber=[202]",
                "view:eb_integration_eassys", "set:bizfield=FCostCenter");
        DynamicObject row = Host.lastView().getModel().getEntryEntity("entryentity").get(0);
        assertEquals("E01 Head office FCostCenter", row.getString("targetnumber") + " " + row.getString("targetname") + " "
                + row.getString("bizfieldcol") + row.getString("sourcenumber"));
    }

    /**
     * A GL map of accounts of table 80 (the known one with its creating org) exported and imported into a new page: the
     * unknown account is refused in the error file, the other comes with its name; OK saves the GL side's setting.
     */
    @Test
    void glMapImportIsCheckedAgainstTheAccountTable() throws Exception {
        String gl = "param:schemeType=\"4\" control:globj=BasedataEdit:bd_accounttable view:eb_integration_glsys set:bizfield=account "
                + "set:globj=@bd_accounttable:80";
        open(gl, "set:entryentity[0].sourcenumber=1001", "set:entryentity[0].acctorgnumber=ORG1", "set:entryentity[0].targetnumber=E01",
                "set:entryentity[1].sourcenumber=1999", "set:entryentity[1].targetnumber=E01", "click:btnexport");
        File file = BillImportTempPluginTest.download("map.xlsx");
        reset();
        open(gl, "click:btnimport", "view:eb_billimport", "upload:attachmentpanelap=" + file, "click:import", "view:", "click:btnok");
        assertTrue(HostLog.lines().contains("[tip] 成功引入1条数据，失败1条，请查看失败详情"), HostLog.lines().toString());
        DynamicObject map = QueryServiceHelper.queryOne("eb_integration_membermap", "sourcesetting,entryentity.sourcename", null);
        assertEquals("Cash", map.getString("entryentity.sourcename"));
        assertTrue(map.getString("sourcesetting").contains("\"bizField\":\"account\",\"glObj\":80"), map.getString("sourcesetting"));
    }
}
