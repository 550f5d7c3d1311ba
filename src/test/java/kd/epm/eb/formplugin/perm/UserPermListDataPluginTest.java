package kd.epm.eb.formplugin.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;

class UserPermListDataPluginTest {

    @BeforeEach
    void reset() {
        PermTestSupport.reset();
    }

    @Test
    void usersWithOwnAndGroupPermissionsListedOthersNot() {
        List<String> lines = query("", "");
        assertTrue(lines.contains("[report] usernumber=u03, username=Bob, permsource=Planners, model=Model 1, bizmodel=, "
                + "dimension=Entity, dimmembnumber=E00, dimmembname=Group, permitem=读, include=true"), lines.toString());
        assertTrue(lines.contains("[report] usernumber=u02, username=Alice, permsource=Alice, model=Model 1, bizmodel=, "
                + "dimension=Entity, dimmembnumber=E01, dimmembname=Head office, permitem=读、写, include=false"));
        assertTrue(lines.contains("[report] 2 rows"));
        assertTrue(lines.contains("[report] column dimension 维度") && !lines.toString().contains("column dimgroup"));
    }

    @Test
    void permissionItemAndMemberFiltersNarrowTheRows() {
        assertTrue(query("write", "").contains("[report] 1 rows"));
        assertTrue(query("give", "").contains("[report] 0 rows"));
        List<String> lines = query("", "E00");
        assertTrue(lines.contains("[report] 1 rows") && lines.toString().contains("username=Bob"), lines.toString());
    }

    private static List<String> query(String permItem, String member) {
        HostLog.clear();
        assertEquals(0, Host.run("--data", "src/test/resources/perm/dimperm.json", "report", UserPermListDataPlugin.class.getName(),
                "{\"filter\": {\"selectmodel\": \"@epm_model:1\", \"selectuser\": [\"@bos_user:2\", \"@bos_user:3\", \"@bos_user:4\"],"
                + " \"selectdimension\": \"Entity\", \"selectpermitem\": \"" + permItem + "\"},"
                + " \"custom\": {\"formType\": \"member\", \"userType\": \"1\", \"selectMember\": \"" + member + "\"},"
                + " \"columns\": {\"dimgroup\": \"维度组合\", \"dimension\": \"维度\"}}"));
        return HostLog.lines();
    }
}
