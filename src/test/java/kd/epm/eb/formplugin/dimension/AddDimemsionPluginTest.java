package kd.epm.eb.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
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

    /** The model's create lock, taken for the mapped field and sequence, is held until the save, or released on close. */
    @Test
    void theModelsCreateLockIsHeldUntilTheSave() throws Exception {
        String[] add = {"--data", DATA, "form", "epm_dimension", AddDimemsionPlugin.class.getName(), "param:model=1",
            "set:number=Region", "set:name=Region", "set:shortnumber=RG", "set:issysdimension=false", "click:bar_confirm"};
        assertEquals(0, Host.run(add));
        assertFalse(anotherUserLocksTheModel());
        Host.lastView().close();
        assertTrue(anotherUserLocksTheModel());
        String[] addAndSave = Arrays.copyOf(add, add.length + 1);
        addAndSave[add.length] = "op:save";
        assertEquals(0, Host.run(addAndSave));
        assertTrue(anotherUserLocksTheModel());
    }

    private static boolean anotherUserLocksTheModel() throws Exception {
        return CompletableFuture.supplyAsync(() -> {
            DLock lock = DLock.createReentrant("bgmd/dimension/create/1");
            boolean locked = lock.tryLock(0);
            lock.unlock();
            return locked;
        }).get();
    }

    @Test
    void inANewEbModelTheDimensionJoinsTheBusinessModelAndTheDataSetBySqlAndEntity() {
        assertEquals(0, Host.run("--data", "src/test/resources/dimensions/newmodel.json", "form", "epm_dimension",
            AddDimemsionPlugin.class.getName(), "param:model=71", "status:ADDNEW", "set:number=Season",
            "set:name=Season", "set:shortnumber=SN", "set:issysdimension=false", "click:bar_confirm", "op:save"));
        long dim = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter[]{new QFilter("number", "=", "Season")}).getLong("id");
        // the view entry saved through the entity is a row of t_eb_viewentry
        DataSet views = DB.queryDataSet("test", DBRoute.of("epm"), "select fdimensionid from t_eb_viewentry where fid = 7140 order by fseq");
        assertEquals(Arrays.asList(7102L, dim), Arrays.asList(views.next().getLong("fdimensionid"), views.next().getLong("fdimensionid")));
        // the data set dimension inserted by SQL is a row of the data set's entry
        List<Object> dims = QueryServiceHelper.query("eb_dataset", "entryentity.datasetdim", new QFilter[0]).stream()
            .map(r -> r.getLong("entryentity.datasetdim")).collect(Collectors.toList());
        assertEquals(new HashSet<>(Arrays.asList(7102L, dim)), new HashSet<>(dims));
    }

    @Test
    void withoutAModelTheFormDoesNotOpen() {
        assertEquals(1, Host.run("--data", DATA, "form", "epm_dimension", AddDimemsionPlugin.class.getName()));
        assertEquals(4, QueryServiceHelper.query("epm_dimension", "id", new QFilter[0]).size());
    }
}
