package kd.epm.eb.formplugin.dimension.dimensionrelation;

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

class DimensionRelationPluginTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static void relation(String... steps) {
        String[] head = {"--data", "src/test/resources/dimensions/model.json", "form", "epm_dimensionrelation",
            DimensionRelationPlugin.class.getName(), "param:modelId=1", "control:model=BasedataEdit:epm_model",
            "control:entryentity.dimension=BasedataEdit:epm_dimension",
            "control:entryentity.dimview=BasedataEdit:eb_dimensionview", "set:number=R1", "set:name=Rel",
            "set:enable=true", "set:affectrange=1", "set:entryentity[0].dimension=@epm_dimension:11"};
        String[] args = new String[head.length + steps.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        assertEquals(0, Host.run(args));
    }

    @Test
    void newRelationOfTwoDimensionsIsSavedWithTheDimensionsView() {
        relation("set:entryentity[1].dimension=@epm_dimension:12", "f7:entryentity[1].dimview", "op:save");
        assertTrue(HostLog.lines().contains(
            "[form] bos_listf7 MainNewTabPage list=eb_dimensionview filter=[dimension = 12, model = 1, dimension = 12, model = 1] callback=dimview"));
        DynamicObject saved = QueryServiceHelper.queryOne("epm_dimensionrelation",
            "dseq,entryentity.dimension,entryentity.dimview", new QFilter[]{new QFilter("number", "=", "R1"),
                new QFilter("entryentity.dimension", "=", 12L)});
        assertEquals(200L, saved.getLong("entryentity.dimview"));
        assertEquals(1, saved.getInt("dseq"));
    }

    @Test
    void oneDimensionIsNotEnough() {
        relation("op:save");
        assertTrue(HostLog.lines().contains("[error] 至少选择2个维度。"));
        assertEquals(0, QueryServiceHelper.query("epm_dimensionrelation", "id", new QFilter[0]).size());
    }
}
