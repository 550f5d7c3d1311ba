package kd.epm.eb.formplugin.approveBill;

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

class BatchCancelConfirmPluginTest {

    private static final String PLUGIN = BatchCancelConfirmPlugin.class.getName();
    private static final String BILLS = "param:relateApproveBills=\"[1800000000000000081,1800000000000000091]\"";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static int run(String... steps) {
        List<String> args = new ArrayList<>(Arrays.asList("--data", "src/test/resources/lists/approvebills.json", "form",
                "eb_batchcancelconfirm", PLUGIN, BILLS, "param:containLocalApprove=true", "param:current_org=101"));
        args.addAll(Arrays.asList(steps));
        return Host.run(args.toArray(new String[0]));
    }

    /** One row per report of each bill: a workflow bill's reports with its number, then the local approval's. */
    @Test
    void opensWithTheReportsOfEachBill() {
        assertEquals(0, run("param:hideButtons=true", "param:definedLabelText=Cancel these?", "control:labelap=Label"));
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : Host.lastView().getModel().getEntryEntity("entryentity")) {
            rows.add(r.getString("reportnumber") + " " + r.getString("reportname") + " " + r.getString("audittype") + " "
                    + r.getString("org") + " " + r.getString("period") + " " + r.getString("version") + " "
                    + r.getString("datatype"));
        }
        assertEquals(Arrays.asList("TPL01 Income 工作流审核-审核单据：AB-001 East Co FY2024 Budget Amount",
                "TPL02 Costs 工作流审核-审核单据：AB-001 East Co FY2024 Budget Amount",
                "TPL02 Costs 本地审核 East Co FY2024 Budget Amount"), rows);
        assertTrue(HostLog.lines().contains("[visible] flexpanelap1 = false"));
        assertTrue(HostLog.lines().contains("[text] labelap = Cancel these?"));
    }

    @Test
    void confirmReturnsTheBillsToTheCaller() {
        assertEquals(0, run("click:btn_confirm"));
        assertTrue(HostLog.lines().contains("[return] {\"relateApproveBills\":\"[1800000000000000081,1800000000000000091]\","
                + "\"current_org\":101,\"containLocalApprove\":true}"), HostLog.lines().toString());
        assertTrue(HostLog.lines().contains("[close] eb_batchcancelconfirm"));
    }
}
