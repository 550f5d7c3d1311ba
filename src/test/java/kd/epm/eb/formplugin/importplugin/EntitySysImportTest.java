package kd.epm.eb.formplugin.importplugin;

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
import kd.epm.eb.common.cache.ModelCacheContext;

class EntitySysImportTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    private static void run(String... steps) {
        List<String> args = new ArrayList<>(Arrays.asList("--data", "src/test/resources/dimensions/memberimport.json",
            "--data", "src/test/resources/dimensions/orgs.json", "form", "epm_entitysysimport", EntitySysImport.class.getName(),
            "param:model=1", "control:datefield=DateEdit", "control:defaultcurrency=BasedataEdit:epm_currencymembertree",
            "control:treeleft=TreeView", "control:treeright=TreeView", "control:allchildren=CheckBoxEdit", "set:combofield=01"));
        args.addAll(Arrays.asList(steps));
        assertEquals(0, Host.run(args.toArray(new String[0])));
    }

    private static DynamicObject member(String number) {
        return QueryServiceHelper.queryOne("epm_entitymembertree", "id,parent,longnumber,currency",
            new QFilter[]{new QFilter("number", "=", number)});
    }

    @Test
    void anOrgWithItsChildrenBecomesMembers() {
        run("set:allchildren=true", "node:treeleft=902", "node:treeright=100", "click:btngo", "click:btnok");
        assertEquals(100L, member("E5").getLong("parent"));
        assertEquals(member("E5").getLong("id"), member("E6").getLong("parent"));
        assertEquals("Entity!E5!E6", member("E6").getString("longnumber"));
        assertEquals(150L, member("E6").getLong("currency"));
        assertTrue(HostLog.lines().contains("[success] 保存成功，新增成员2个。"));
    }

    @Test
    void nothingMovesWithoutARightNodeOrForAnExistingNumber() {
        run("node:treeleft=901", "click:btngo", "node:treeright=100", "click:btngo", "click:btnok");
        assertTrue(HostLog.lines().contains("[tip] 请选择右侧成员。"));
        assertTrue(HostLog.lines().contains("[tip] 没有要保存的新成员。"));
    }
}
