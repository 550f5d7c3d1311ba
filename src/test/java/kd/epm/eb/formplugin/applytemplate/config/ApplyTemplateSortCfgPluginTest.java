package kd.epm.eb.formplugin.applytemplate.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;

class ApplyTemplateSortCfgPluginTest {

    private static final String PLUGIN = ApplyTemplateSortCfgPlugin.class.getName();

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static int open(String... steps) throws Exception {
        return openColumns("columnlist.json", steps);
    }

    private static int openColumns(String file, String... steps) throws Exception {
        String columns = new String(Files.readAllBytes(Paths.get("src/test/resources/template/" + file)),
                StandardCharsets.UTF_8);
        String[] head = {"form", "eb_applytemplate_sortcfg", PLUGIN, "control:treeentryentity=EntryGrid",
                "param:type=main", "param:columnList=" + JSON.toJSONString(columns)};
        String[] args = new String[head.length + steps.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Host.run(args);
    }

    private static Map<String, Integer> returnedSorts() {
        ColumnList returned = (ColumnList) Host.lastView().getReturnData();
        return returned.getColumns().stream().collect(Collectors.toMap(BaseColumn::getKey, BaseColumn::getSort));
    }

    @Test
    void mainColumnsAreShownAsATreeOfGroups() throws Exception {
        assertEquals(0, open("click:btnconfirm"));
        List<DynamicObject> rows = Host.lastView().getModel().getEntryEntity("treeentryentity");
        List<String> names = rows.stream().map(r -> r.getString("newfieldname")).collect(Collectors.toList());
        assertEquals("[Amount, Months, Jan, Feb, Note]", names.toString(), "a group's columns follow its first one");
        Object months = rows.get(1).get("id");
        assertEquals(months, rows.get(2).get("pid"));
        assertEquals(months, rows.get(3).get("pid"));
        assertEquals(0L, ((Number) rows.get(4).get("pid")).longValue());
        Map<String, Integer> sorts = returnedSorts();
        assertEquals(1, sorts.get("amt"));
        assertEquals(3, sorts.get("m1"));
        assertEquals(5, sorts.get("note"));
        assertTrue(HostLog.lines().contains("[close] eb_applytemplate_sortcfg"));
    }

    @Test
    void setTopMovesAColumnToTheTopOfItsGroup() throws Exception {
        assertEquals(0, open("row:treeentryentity=3", "op:settop", "click:btnconfirm"));
        Map<String, Integer> sorts = returnedSorts();
        assertEquals(3, sorts.get("m2"));
        assertEquals(4, sorts.get("m1"));
    }

    @Test
    void setBottomMovesAColumnToTheBottom() throws Exception {
        assertEquals(0, open("row:treeentryentity=0", "op:setbottom", "click:btnconfirm"));
        Map<String, Integer> sorts = returnedSorts();
        assertEquals(5, sorts.get("amt"));
        assertEquals(4, sorts.get("note"));
    }

    @Test
    void theFirstColumnOfAGroupCannotMoveAboveItsGroup() throws Exception {
        assertEquals(0, open("row:treeentryentity=2", "op:moveentryup", "click:btnconfirm"));
        assertTrue(HostLog.lines().contains("[operation] moveentryup cancelled"));
        assertEquals(3, returnedSorts().get("m1"));
    }

    @Test
    void aGroupFirstInTheListHeadsTheTreeAndItsColumnsMoveWithinIt() throws Exception {
        assertEquals(0, openColumns("columnlist-grouped.json", "row:treeentryentity=2", "op:settop", "click:btnconfirm"));
        List<DynamicObject> rows = Host.lastView().getModel().getEntryEntity("treeentryentity");
        assertEquals("[Quarters, Q2, Q1, Amount, Note]",
                rows.stream().map(r -> r.getString("newfieldname")).collect(Collectors.toList()).toString());
        assertEquals(0L, ((Number) rows.get(0).get("pid")).longValue());
        assertEquals("", rows.get(0).get("newfieldkey"));
        Object quarters = rows.get(0).get("id");
        assertEquals(quarters, rows.get(1).get("pid"));
        assertEquals(quarters, rows.get(2).get("pid"));
        assertEquals(0L, ((Number) rows.get(3).get("pid")).longValue());
        Map<String, Integer> sorts = returnedSorts();
        assertEquals(2, sorts.get("q2"));
        assertEquals(3, sorts.get("q1"));
        assertEquals(5, sorts.get("note"));
    }
}
