package kd.epm.eb.formplugin.centralapproval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;

class CentralApprovalScreensTest {

    private static final String DATA = "src/test/resources/bills/centralapproval.json";
    private static final String PKG = "kd.epm.eb.formplugin.centralapproval.";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    private static String line(String prefix) {
        return HostLog.lines().stream().filter(l -> l.startsWith(prefix)).findFirst().orElse("");
    }

    /** The picker shows the org tree with the approval bill on its org; the ticked bill is returned; a status filter keeps only its rows. */
    @Test
    void billsPickedForApprovalBill() {
        String ids = SerializationUtils.serializeToBase64(Collections.singleton(91L));
        String[] open = {"--data", DATA, "form", "eb_approveselappbill", PKG + "ApproveSelAppBillListPlugin", "parent:eb_centralappbill",
                "param:id=" + ids, "param:org=101", "param:model=1", "control:treeentryentity=TreeEntryGrid"};
        assertEquals(0, Host.run(concat(open, "set:treeentryentity[0].sel=true", "click:btn_ok")));
        assertTrue(HostLog.lines().contains("[value] treeentryentity[2].orglongnum = E00!E02"));
        assertTrue(HostLog.lines().contains("[return] [91]"));
        reset();
        assertEquals(0, Host.run(concat(open, "set:appbillstatusfilter=D")));
        assertTrue(HostLog.lines().contains("[rows] treeentryentity +1 (1 rows)"));
    }

    /** Repairing a decomposition bill's central relation: its config matches the apply rows of the relation's accounts; no selection refused. */
    @Test
    void centralRelationRepaired() {
        String[] open = {"--data", DATA, "list", "eb_centralappbill", PKG + "CentralApproveBillList"};
        assertEquals(0, Host.run(concat(open, "row:billlistap=1", "item:udpatecentralrelation")));
        assertTrue(HostLog.lines().contains("[success] 修复成功。"));
        String config = EntityStore.find("eb_centralappbill", 93L).getString("approveconfig_tag");
        assertTrue(config.contains("\"centralSchemaIds\":[75]") && config.contains("\"matchMemberIds\":[{\"Account\":[201]}]"), config);
        reset();
        assertEquals(1, Host.run(concat(open, "item:udpatecentralrelation")));
        assertTrue(HostLog.lines().contains("[exception] kd.bos.exception.KDBizException: 请选择一条数据。"));
    }

    /** An approval type that does not split by central org: the repair still stores the template's config with its schemes. */
    @Test
    void centralRelationRepairedWithoutSplit() throws Exception {
        EntityStore.load(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        EntityStore.find("eb_approvaltypeentity", 76L).set("centralsplit", false);
        assertEquals(0, Host.run("list", "eb_centralappbill", PKG + "CentralApproveBillList", "row:billlistap=1",
                "item:udpatecentralrelation"));
        String config = EntityStore.find("eb_centralappbill", 93L).getString("approveconfig_tag");
        assertTrue(config.contains("\"centralSchemaIds\":[75]") && config.contains("\"splitCentral\":false"), config);
    }

    /** An approval bill opens the apply bill's audit page on its orgs, templates and chain; the chain is listed; closing it closes the bill. */
    @Test
    void approvalBillOpened() {
        assertEquals(0, Host.run("--data", DATA, "form", "eb_centralappbill", PKG + "CentralAppBillShowPlugin", "pk:91",
                "click:selectchain", "closed:close=null"));
        String form = line("[form] eb_bgapplybill");
        assertTrue(form.contains("\"entitySet\":[102,103]") && form.contains("bill_type=3"), form);
        assertTrue(line("[tip] CentralAppChain").endsWith("ChainList: [[\"CAB-001\",\"AB-01\"],[\"CAB-001\",\"SB-01\",\"AB-02\"],[\"CAB-001\",\"CAB-001-1\"]]"));
        assertTrue(HostLog.lines().contains("[close] eb_centralappbill"));
    }

    /** A decomposition bill opens on its split org's orgs, with its path in the chain and the bills split from it. */
    @Test
    void decompositionBillOpened() {
        assertEquals(0, Host.run("--data", DATA, "form", "eb_decomposebill", PKG + "BgDecomposeBillPlugin", "pk:95"));
        String form = line("[form] eb_bgapplybill \"预算分解单\"");
        assertTrue(form.contains("\"billNo\":\"DB-01\"") && form.contains("\"headElements\":[\"DB-01\"]")
                && form.contains("\"DB-01\":[\"CAB-001\"]") && form.contains("\"DB-02\"") && form.contains("orderOrgId=101"), form);
    }

    /** Opened from the approval list at a node, the bill is locked for the user; approving saves the apply page and the node on the bill. */
    @Test
    void approvalPassedAtNode() {
        assertEquals(0, Host.run("--data", DATA, "form", "eb_centralappbill", PKG + "CentralAppBillShowPlugin", "parent:wf_approvalpage",
                "pk:91", "param:CURNODE=audit01", "param:onlyView=false", "op:auditpass=donothing"));
        assertTrue(line("[form] eb_bgapplybill").contains("\"billShowStatus\":\"inApprove\""));
        assertTrue(HostLog.lines().contains("[operation] auditpass success"));
        assertEquals("audit01", EntityStore.find("eb_centralappbill", 91L).getString("curnode"));
        assertEquals(76L, EntityStore.find("eb_centralappbill", 91L).getDynamicObjectCollection("approvetypes").get(0).getLong("fbasedataid"));
    }

    /** Approving is refused while a reject of the bill is pending, and when the bill was opened only to view. */
    @Test
    void approvalRefused() {
        String[] open = {"--data", DATA, "form", "eb_centralappbill", PKG + "CentralAppBillShowPlugin", "pk:91", "op:auditpass=donothing"};
        assertEquals(1, Host.run(concat(new String[]{"--data", "src/test/resources/bills/centralreject.json"}, open)));
        assertTrue(HostLog.lines().contains("[exception] kd.bos.exception.KDBizException: 有尚未处理的驳回单据。"));
        reset();
        assertEquals(1, Host.run(open));
        assertTrue(HostLog.lines().contains("[exception] kd.bos.exception.KDBizException: 提交失败：该单据为仅查看。"));
    }

    private static String[] concat(String[] head, String... tail) {
        String[] all = java.util.Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }
}
