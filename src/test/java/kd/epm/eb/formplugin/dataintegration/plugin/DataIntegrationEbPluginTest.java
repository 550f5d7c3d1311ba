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
            "control:dimmapentity.membermap=BasedataEdit:eb_integration_membermap", "control:srcmodel=BasedataEdit:epm_model",
            "control:sourceobj=BasedataEdit:eb_dataset"};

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
        String baseInfo = "{\"number\":\"" + number + "\",\"name\":\"" + name
                + "\",\"integrationType\":\"INPUT\",\"schemeType\":\"EB\",\"status\":true}";
        return run(new ArrayList<>(Arrays.asList("--data", DATA, "form", "eb_integration", DataIntegrationEbPlugin.class.getName(),
                "status:ADDNEW", "param:baseInfo=" + com.alibaba.fastjson.JSON.toJSONString(baseInfo), "param:modelId=1",
                "param:bizModelId=4", "param:executeSchemeId=\"61\"")), steps);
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
                "plugin:eb_integration=" + DataIntegrationEbPlugin.class.getName())),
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
