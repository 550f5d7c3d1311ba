package kd.epm.eb.formplugin.dataintegration.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

class DataIntegrationFilterEditPluginTest {

    private static final String DATA = "src/test/resources/integration/execute.json";

    @BeforeEach
    void reset() {
        DB.execute(BgBaseConstant.epm, "delete from t_eb_integrationlog");
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    private static int open(String schemeIds, String... steps) {
        return open(new String[]{"--data", DATA}, schemeIds, steps);
    }

    private static int open(String[] data, String schemeIds, String... steps) {
        List<String> args = new ArrayList<>(Arrays.asList(data));
        args.addAll(Arrays.asList("form", "eb_integration_filteredit", DataIntegrationFilterEditPlugin.class.getName(),
                "param:model=1", "param:bizModelId=\"4\"", "param:inputType=\"1\"", "param:schemeIds=\"" + schemeIds + "\""));
        args.addAll(Arrays.asList(steps));
        return Host.run(args.toArray(new String[0]));
    }

    /** South picked in the open entity range F7, as the F7 returns it */
    private static FormView pickSouth() {
        DynamicObject member = new DynamicObject(new DynamicObjectType("member"));
        member.set("memberid", 103L);
        member.set("number", "E02");
        member.set("scope", "10");
        DynamicObjectCollection members = new DynamicObjectCollection();
        members.add(member);
        FormView view = (FormView) Host.lastView();
        view.fireClosedCallBack("SELECT_DIMENSION_MEMBER_CALLBACK_entity", members);
        return view;
    }

    private static String cell(String entity) {
        Map<String, List<String>> members = new HashMap<>();
        members.put("Entity", Collections.singletonList(entity));
        members.put("Account", Collections.singletonList("A01"));
        List<BGCell> cells = ShrekOlapServiceHelper.queryData(1L, 5L, members);
        return cells.isEmpty() ? null : String.valueOf(cells.get(0).getValue());
    }

    /** The saved default condition fills the form; executing writes the mapped EAS row to the cube (the range's old
     *  data deleted first) and logs the row whose org has no enabled member map, read back through the log lists. */
    @Test
    void executeWritesMappedRowAndLogsUnmappedOne() {
        assertEquals(0, open("[50]"));
        assertEquals(null, cell("E01"));
        assertEquals("5", cell("E02"));
        HostLog.clear();
        EntityStore.clear();
        assertEquals(0, open("[50]", "item:bar_savequery", "closed:saveQuery_close=\"saveQuerySuccess\"", "set:isdeletedata=true", "item:bar_sync"));
        String out = String.join("\n", HostLog.lines());
        assertTrue(out.contains("[value] entity = Group的所有下级（含自身）") && out.contains("[form] eb_integration_query Modal"), out);
        assertTrue(out.contains("[success] 保存成功。") && out.contains("[close] eb_integration_filteredit"), out);
        assertEquals("120", cell("E01"));
        assertEquals(null, cell("E02"));

        HostLog.clear();
        assertEquals(0, Host.run("list", "eb_integration_log", DataIntegrationLogListPlugin.class.getName(), "link:scope=0", "link:failcount=0"));
        out = String.join("\n", HostLog.lines());
        assertTrue(out.contains("[message] 执行范围 | Entity: Group的所有下级（含自身）; Account: Revenue"), out);
        assertTrue(out.contains("list=eb_integration_logdet filter=[logId = "), out);
        assertEquals(0, Host.run("list", "eb_integration_logdet", DataIntegrationLogDetListPlugin.class.getName()));
        ListSelectedRowCollection rows = ((ListView) Host.lastView()).getBillList().getCurrentListAllRowCollection();
        assertEquals(1, rows.size());
        assertEquals("维度Entity的源成员1002没有成员映射", rows.get(0).getDataMap().get("failmsg"));
        assertTrue(rows.get(0).getDataMap().get("datajson").toString().contains("\"ORG\":\"1002\""));
    }

    /** A member picked in the dimension's range F7 becomes the run's condition: the source row outside it is not written. */
    @Test
    void pickedMemberLimitsTheRun() {
        assertEquals(0, open("[50]", "set:isdeletedata=false", "click:entity"));
        assertTrue(HostLog.lines().stream().anyMatch(line -> line.startsWith("[form] eb_memberrangef7 \"Entity\"")), HostLog.lines().toString());
        pickSouth().fireItemClick("bar_sync");
        assertTrue(String.join("\n", HostLog.lines()).contains(", Entity: South; Account: Revenue] -> 1 rows"), HostLog.lines().toString());
        assertEquals(null, cell("E01"));
    }

    /** An EB scheme reads its source dataset's cube and writes the cells through its member map; a BCM scheme reads
     *  the consolidation model's data, a GL scheme the ledger's balances (summed over periods) through its GL map. */
    @Test
    void ebBcmAndGlSchemesWriteTheirSourceCells() {
        assertEquals(0, open("[52,53]", "set:isdeletedata=false", "item:bar_sync"));
        assertEquals("5", cell("E01"));
        assertEquals("3", cell("E02"));
        reset();
        assertEquals(0, open("[55]", "set:isdeletedata=false", "item:bar_sync"));
        assertEquals("10", cell("E01"));
    }

    /** A source system that gives no answer is shown as a failed run and the form stays open; deleting old data
     *  needs every condition dimension chosen, and a BCM scheme its period. */
    @Test
    void failedRunsAreReported() {
        assertEquals(0, open("[51]", "set:isdeletedata=false", "item:bar_sync"));
        String out = String.join("\n", HostLog.lines());
        assertTrue(out.contains("[message] 当前方案执行失败，请检查配置后再次重试。 | isc: no answer of EAS01"), out);
        assertFalse(out.contains("[close]"), out);
        EntityStore.clear();
        assertEquals(1, open("[50]", "set:isdeletedata=true", "set:entity=null", "item:bar_sync"));
        assertTrue(HostLog.lines().contains("[exception] kd.bos.exception.KDBizException: 选择删除旧数据时，所有维度必选。"), HostLog.lines().toString());
        EntityStore.clear();
        assertEquals(1, open("[54]", "set:isdeletedata=false", "item:bar_sync"));
        out = String.join("\n", HostLog.lines());
        assertTrue(out.contains("field={key=budgetperiod, name=Period, mi=true") && out.contains("[exception] kd.bos.exception.KDBizException: "
                + "存在企业绩效云-合并报表类型的采集方案，同步时预算期间维度的范围必选，请配置后再点击开始同步。"), out);
    }

    /** With the entity filter switch on and write permission on North only: a condition naming other members is
     *  refused; with no condition the user is asked, and on going on the permitted members are written. */
    @Test
    void entityWritePermissionIsChecked() {
        String[] data = {"--data", DATA, "--data", "src/test/resources/integration/executeperm.json"};
        assertEquals(0, open(data, "[50]", "set:isdeletedata=false", "click:entity"));
        assertEquals("Alice无组织维度下South(E02)维度成员的写入权限",
                assertThrows(KDBizException.class, () -> pickSouth().fireItemClick("bar_sync")).getMessage());
        EntityStore.clear();
        assertEquals(0, open(data, "[50]", "set:isdeletedata=false", "item:bar_sync",
                "closed:INPUT_ONLY_SOME_ORGANIZATION_MEMBERS_HAVE_PERMISSIONS=\"{\\\"typeString\\\": \\\"btnok\\\"}\""));
        String out = String.join("\n", HostLog.lines());
        assertTrue(out.contains("[form] eb_dynamicalert \"操作提醒\" Modal") && out.contains("\"messageString\":\"North(E01)\""), out);
        assertEquals("120", cell("E01"));
    }
}
