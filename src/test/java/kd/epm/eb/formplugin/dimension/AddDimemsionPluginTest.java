package kd.epm.eb.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class AddDimemsionPluginTest {

    private static final String DATA = "src/test/resources/dimensions/model.json";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    @Test
    void newDimensionIsSavedIntoTheModelWithItsBaseView() {
        assertEquals(0, Host.run("--data", DATA, "form", "epm_dimension", AddDimemsionPlugin.class.getName(),
            "param:model=1", "set:number=Region", "set:name=Region", "set:shortnumber=RG", "set:issysdimension=false",
            "click:bar_confirm", "op:save"));
        DynamicObject dim = QueryServiceHelper.queryOne("epm_dimension", "id,membermodel,fieldmapped,dseq",
            new QFilter[]{new QFilter("model", "=", 1L), new QFilter("number", "=", "Region")});
        assertEquals("epm_userdefinedmembertree", dim.getString("membermodel"));
        assertEquals("2", dim.getString("fieldmapped"));
        assertEquals(5, dim.getInt("dseq"));
        DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "number,name,usage",
            new QFilter[]{new QFilter("dimension", "=", dim.getLong("id"))});
        assertEquals("RG001", view.getString("number"));
        assertEquals("Region维度基准视图", view.getString("name"));
        assertTrue(HostLog.lines().contains("[return] addNew"));
    }

    @Test
    void withoutAModelTheFormDoesNotOpen() {
        assertEquals(1, Host.run("--data", DATA, "form", "epm_dimension", AddDimemsionPlugin.class.getName()));
        assertEquals(4, QueryServiceHelper.query("epm_dimension", "id", new QFilter[0]).size());
    }
}
