package kd.epm.eb.formplugin.dataintegration.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

class DataIntegrationEbPluginTest {

    private static final String DATA = "src/test/resources/integration/ebscheme.json";
    private static final String[] CONTROLS = {"control:name=TextEdit", "control:modelid=BasedataEdit:epm_model",
            "control:bizmodel=BasedataEdit:eb_businessmodel", "control:datasetid=BasedataEdit:eb_dataset",
            "control:executescheme=BasedataEdit:eb_integration_exescheme", "control:interangeentry=EntryGrid",
            "control:dimmapentity=EntryGrid", "control:dimmapentity.tardimnum=TextEdit",
            "control:dimmapentity.membermap=BasedataEdit:eb_integration_membermap"};

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    private static String run(List<String> args, String... steps) {
        args.addAll(Arrays.asList(CONTROLS));
        args.addAll(Arrays.asList(steps));
        assertEquals(0, Host.run(args.toArray(new String[0])));
        return String.join("\n", HostLog.lines());
    }

    /** A new EB scheme opened as the list opens it, with the base info given (ADDNEW). */
    private static String open(String number, String name, String... steps) {
        return open(DataIntegrationEbPlugin.class, "EB", number, name, steps);
    }

    /** A new scheme of that type opened with its plug-in (the test data, and for EAS its integration cloud). */
    private static String open(Class<?> plugin, String schemeType, String number, String name, String... steps) {
        String baseInfo = "{\"number\":\"" + number + "\",\"name\":\"" + name
                + "\",\"integrationType\":\"INPUT\",\"schemeType\":\"" + schemeType + "\",\"status\":true}";
        return run(new ArrayList<>(Arrays.asList("--data", DATA, "--data", "src/test/resources/integration/eas.json", "form",
                "eb_integration", plugin.getName(), "status:ADDNEW", "param:baseInfo=" + com.alibaba.fastjson.JSON.toJSONString(baseInfo),
                "param:modelId=1", "param:bizModelId=4", "param:executeSchemeId=\"61\"")), steps);
    }

    /** The BCM and custom scheme pages show their source fields; the EAS one picks its EAS model, whose dimensions
     *  become the map's source fields. */
    @Test
    void sourceSystemsShowTheirFieldsAndEasPicksItsModel() {
        assertTrue(open(DataIntegrationBcmPlugin.class, "BCM", "BC01", "Consol").contains("[visible] srcmodel,flexpanelap2 = true"));
        assertTrue(open(DataIntegrationCustomPlugin.class, "CUSTOM", "CU01", "Other").contains("[visible] sourcesys,sourceobj,flexpanelap2 = true"));
        String out = open(DataIntegrationEasPlugin.class, "EAS", "EA01", "Eas", "plugin:eb_integration_easlist="
                + DataIntegrationEasListPlugin.class.getName(), "control:searchap=Search", "set:sourcesys=EAS01", "click:sourceobj",
                "view:eb_integration_easlist", "node:easmodeltree=0", "row:entryentity=0", "click:btnok");
        assertTrue(out.contains("[form] eb_integration_easlist Modal params={dsNumber=EAS01}") && out.endsWith("[value] sourceobj = BS01\n"
                + "[value] dimmapentity[0].srcdimnum = ORG\n[value] dimmapentity[1].srcdimnum = ACCT"), out);
    }

    /** A new GL scheme: a row's source field picked among the GL fields, its member map set, saved in the GL map. */
    @Test
    void glSchemeMapsAPickedLedgerField() {
        String out = open(DataIntegrationGlPlugin.class, "GL", "GL01", "Ledger", "control:gldimmapentity=EntryGrid",
                "control:gldimmapentity.gltardimnum=TextEdit", "plugin:eb_integration_fieldselect=" + DataIntegrationFieldSelectPlugin.class.getName(),
                "row:gldimmapentity=0", "click:glsrcdimname", "view:eb_integration_fieldselect", "row:entryentity=0", "click:btnok", "view:",
                "f7:gldimmapentity[0].glmembermap", "closed:glmembermap=[80]", "op:save");
        assertTrue(out.contains("[visible] flexpanelap21 = true") && out.contains("[saved] eb_integration"), out);
        DynamicObject row = QueryServiceHelper.queryOne("eb_integration", "gldimmapentity.gltardimnum,gldimmapentity.glsrcdimnum,"
                + "gldimmapentity.glmembermap", new QFilter("number", "=", "GL01").toArray());
        assertEquals("Entity<org,80", row.getString("gldimmapentity.gltardimnum") + "<" + row.getString("gldimmapentity.glsrcdimnum")
                + "," + row.getLong("gldimmapentity.glmembermap"));
    }

    /**
     * From the scheme list a new EB scheme: its source dataset set, its dimension map made from the dataset's dimensions (DataType pointed at its
     * default member, the others in the integration range), a point member picked, a source dimension and its member
     * map set, saved, and listed when the scheme page closes.
     */
    @Test
    void schemeCreatedMappedSavedAndListed() {
        String out = run(new ArrayList<>(Arrays.asList("--data", DATA, "list", "eb_integration", DataIntegrationListPlugin.class.getName(),
                "control:model=BasedataEdit:epm_model", "control:exeschemetree=TreeView",
                "plugin:eb_integration_baseinfo=" + DataIntegrationBaseInfoFormPlugin.class.getName(),
                "plugin:eb_integration=" + DataIntegrationEbPlugin.class.getName(), "control:srcmodel=BasedataEdit:epm_model",
                "control:sourceobj=BasedataEdit:eb_dataset")),
                "node:exeschemetree=61", "item:btn_new", "view:eb_integration_baseinfo", "set:number=EB02", "set:name=Move",
                "set:schemetype=\"2\"", "set:status=true", "click:btnok", "view:eb_integration", "set:srcmodel=1", "set:sourceobj=5",
                "row:dimmapentity=2", "click:pointmembername", "closed:pointDimMemberSelect=[302]",
                "set:dimmapentity[0].srcdimnum=Entity", "f7:dimmapentity[0].membermap", "closed:membermap=[80]", "op:save", "close");
        assertTrue(out.contains("[rows] dimmapentity +3 (3 rows)\n[rows] interangeentry +2 (2 rows)")
                && out.contains("[visible] srcmodel,sourceobj,flexpanelap2 = true"), out);
        assertTrue(out.contains("[value] dimmapentity[2].pointmember = Budget"), out);
        assertTrue(out.contains("list=eb_integration_membermap filter=[model = 1 AND (dimension.number = 'Entity')"), out);
        assertTrue(out.contains("[saved] eb_integration") && out.endsWith("[close] eb_integration\n[list] eb_integration 1 rows"), out);
        List<String> maps = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_integration", "number,sourceobj,dimmapentity.tardimnum,"
                + "dimmapentity.srcdimnum,dimmapentity.membermap,dimmapentity.pointmember", new QFilter("schemetype", "=", "2").toArray())) {
            maps.add(row.getString("number") + "/" + row.getLong("sourceobj") + " " + row.getString("dimmapentity.tardimnum") + "<"
                    + row.getString("dimmapentity.srcdimnum") + "," + row.getLong("dimmapentity.membermap") + "," + row.getString("dimmapentity.pointmember"));
        }
        assertEquals(Arrays.asList("EB02/5 Entity<Entity,80,null", "EB02/5 Account<,0,null", "EB02/5 DataType<,0,Budget"), maps);
        assertEquals(2, QueryServiceHelper.query("eb_integration", "interangeentry.rangedimnum", null).size());
    }

    /** A stored scheme (its name stored as a multi-language text, as any entity's) renamed and saved as plain text. */
    @Test
    void storedSchemeRenamedAndSaved() {
        String out = run(new ArrayList<>(Arrays.asList("--data", DATA, "--data", "src/test/resources/integration/storedscheme.json",
                "form", "eb_integration", DataIntegrationEbPlugin.class.getName(), "pk:90", "param:modelId=1")), "set:name=Folded", "op:save");
        assertTrue(out.contains("[saved] eb_integration 90"), out);
        assertEquals("Folded", QueryServiceHelper.queryOne("eb_integration", "name", new QFilter("id", "=", 90L).toArray()).get("name"));
    }

    /** Save refused: a number with a space, no name, a number in use, a dimension gone from the dataset. */
    @Test
    void saveRefusedWithItsTip() {
        String out = open("EB 01", "", "op:save", "set:number=EB01", "op:save", "set:name=Move", "op:save");
        assertTrue(out.contains("[tip] 编码不能输入空格。") && out.contains("[tip] 请输入名称。"), out);
        assertTrue(out.contains("[saved] eb_integration"), out);
        HostLog.clear();
        assertTrue(open("EB01", "Again", "op:save").contains("[tip] 存在相同编码。"));
        DeleteServiceHelper.delete("epm_dimension", new Object[]{12L});
        ModelCacheContext.remove();
        HostLog.clear();
        Host.lastView().getModel().setValue("number", "EB03");
        Host.lastView().invokeOperation("save");
        assertTrue(HostLog.lines().contains("[tip] 维度【DataType】在数据集中不存在，请重新选择数据集刷新界面或退出后重进。"), HostLog.lines().toString());
    }
}
