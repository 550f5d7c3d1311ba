package kd.epm.eb.formplugin.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class EbPermDimSettingPluginTest {

    private static final String[] OPEN = {"--data", "src/test/resources/perm/dimperm.json", "form", "eb_permdimsetting", EbPermDimSettingPlugin.class.getName(),
            "param:modelId=1", "control:model=BasedataEdit:epm_model",
            "control:entryentity.permcontroldim=BasedataEdit:epm_dimension"};

    @BeforeEach
    void reset() {
        PermTestSupport.reset();
    }

    @Test
    void savedDimensionsAreShownWhenOpenedAgain() {
        assertEquals(0, Host.run(args("set:entryentity[1].permcontroldim=@epm_dimension:12", "click:btn_sure")));
        assertTrue(HostLog.lines().contains("[return] [\"Entity\",\"Channel\"]"), HostLog.lines().toString());
        HostLog.clear();
        assertEquals(0, Host.run(args()));
        assertTrue(HostLog.lines().contains("[value] entryentity[1].permcontroldim = epm_dimension(12)"));
    }

    @Test
    void entityDimensionCannotBeRemoved() {
        assertEquals(0, Host.run(args("row:entryentity=0", "op:deleteentry")));
        List<String> lines = HostLog.lines();
        assertTrue(lines.contains("[error] 组织维度默认验权，不可删除"), lines.toString());
        assertEquals(1, Host.lastView().getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void dimensionWithPermissionRecordsIsRemovedAfterConfirmationWithItsRecords() {
        String[] withRecords = PermTestSupport.args(new String[] {"--data", "src/test/resources/perm/channelperm.json"},
                args("row:entryentity=1", "op:deleteentry", "confirm:confirmDel=Yes", "click:btn_sure"));
        assertEquals(0, Host.run(withRecords));
        List<String> lines = HostLog.lines();
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[confirm] 当前维度 [Channel]或关联的维度组合，已经存在数据权限授权记录")));
        assertTrue(lines.contains("[return] [\"Entity\"]") && lines.contains("[deleted] eb_dimmembperm 920"), lines.toString());
        assertEquals("DEL", EntityStore.rows("eb_membpermlog").get(0).getString("optype"));
    }

    private static String[] args(String... steps) {
        return PermTestSupport.args(OPEN, steps);
    }
}
