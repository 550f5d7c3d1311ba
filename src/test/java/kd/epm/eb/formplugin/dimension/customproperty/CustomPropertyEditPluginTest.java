package kd.epm.eb.formplugin.dimension.customproperty;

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
import kd.bos.orm.store.EntityStore;

class CustomPropertyEditPluginTest {

    private static final String PLUGIN = CustomPropertyEditPlugin.class.getName();
    private static final String DATA = "src/test/resources/lists/models.json";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static int run(String... steps) {
        List<String> args = new ArrayList<>(Arrays.asList("--data", DATA, "form", "eb_customproperty", PLUGIN));
        args.addAll(Arrays.asList(steps));
        return Host.run(args.toArray(new String[0]));
    }

    /** A new property of the dimension comes after its last one, is saved, and its id goes back to the caller. */
    @Test
    void newPropertyIsSavedAndReturned() {
        assertEquals(0, run("param:dimensionId=\"10\"", "param:model=\"1\"", "set:number=P03", "set:name=Weight",
                "op:save=save"));
        DynamicObject saved = EntityStore.rows("eb_customproperty").get(2);
        assertEquals("P03", saved.getString("number"));
        assertEquals("Weight", saved.getString("name"));
        assertEquals(5, saved.getInt("dseq"));
        assertEquals(10L, saved.getDynamicObject("dimension").getPkValue());
        assertEquals(1L, saved.getLong("modifier"));
        assertTrue(HostLog.lines().contains("[return] " + saved.getPkValue()));
        assertTrue(HostLog.lines().contains("[close] eb_customproperty"));
    }

    /** Editing a property may keep its own number and name. */
    @Test
    void editedPropertyKeepsItsOwnNumberAndName() {
        assertEquals(0, run("pk:51", "set:number=P01", "set:name=Colour", "op:save=save"));
        assertTrue(HostLog.lines().contains("[saved] eb_customproperty 51"));
    }

    /** Save refuses a number of other characters, a number or name the model has, and an empty name. */
    @Test
    void saveRefusesBadNumbersAndNames() {
        String[][] cases = {
                {"P-3", "Weight", "[tip] 编码只可包含半角数字和半角字母，请修改后重试"},
                {"P01", "Weight", "[tip] 科目维度下已存在相同编码的自定义属性"},
                {"P09", "Colour", "[tip] 科目维度下已存在相同名称的自定义属性"},
                {"P09", null, "[tip] 请输入名称。"}};
        for (String[] c : cases) {
            EntityStore.clear();
            HostLog.clear();
            List<String> steps = new ArrayList<>(Arrays.asList("param:dimensionId=\"10\"", "param:model=\"1\"", "set:number=" + c[0]));
            if (c[1] != null) {
                steps.add("set:name=" + c[1]);
            }
            steps.add("op:save=save");
            assertEquals(0, run(steps.toArray(new String[0])), HostLog.lines().toString());
            assertTrue(HostLog.lines().contains(c[2]), HostLog.lines().toString());
            assertTrue(HostLog.lines().contains("[operation] save cancelled"));
            assertEquals(2, EntityStore.rows("eb_customproperty").size());
        }
    }

    /** Opened without its model or dimension, the form says so and locks number and name. */
    @Test
    void withoutModelOrDimensionTheFormIsLocked() {
        assertEquals(0, run("param:model=\"1\"", "op:save=save"));
        List<String> lines = HostLog.lines();
        assertTrue(lines.contains("[tip] 体系或维度不存在请返回后重试"));
        assertTrue(lines.contains("[enable] number,name = false"));
        assertTrue(lines.contains("[tip] 读取体系和维度失败，请返回后重试"));
    }
}
