package kd.epm.eb.formplugin.bgadjust;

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
import kd.epm.shrek.stub.ShrekServer;

class ExpenseBudgetAdjustPluginTest {

    private static final String[] OPEN = {"--data", "src/test/resources/adjust/expense.json", "form", "eb_adjustbill",
            ExpenseBudgetAdjustPlugin.class.getName(), "control:entryentity=EntryGrid",
            "control:model=BasedataEdit:epm_model", "control:year=BasedataEdit:epm_fymembertree",
            "control:version=BasedataEdit:epm_versionmembertree", "control:currency=BasedataEdit:epm_currencymembertree",
            "control:datatype=BasedataEdit:epm_datatypemembertree", "control:changetype=BasedataEdit:epm_changetypemembertree",
            "control:multperiod=MulBasedataEdit:epm_periodmembertree",
            "control:entryentity.adjentity=BasedataEdit:epm_entitymembertree",
            "control:entryentity.adjaccount=BasedataEdit:epm_accountmembertree",
            "control:entryentity.adjcustomdim1=BasedataEdit:epm_userdefinedmembertree",
            "control:entryentity.adjperiod1=BasedataEdit:epm_periodmembertree",
            "control:entryentity.adjperiod2=BasedataEdit:epm_periodmembertree",
            "set:model=@epm_model:1", "set:year=@epm_fymembertree:301", "set:version=@epm_versionmembertree:501",
            "set:currency=@epm_currencymembertree:601", "set:multperiod=[401,402]",
            "set:entryentity[0].adjentity=@epm_entitymembertree:101"};
    private static final String ROW = "set:entryentity[0].adjaccount=@epm_accountmembertree:201";
    private static final String CHANNEL = "set:entryentity[0].adjcustomdim1=@epm_userdefinedmembertree:1002";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ShrekServer.get().clear();
        ModelCacheContext.remove();
    }

    /** A row filled gets its budget and balance from the cube; saved, it becomes one detail row per period. */
    @Test
    void filledBillIsSavedWithTheCubesBudget() {
        assertEquals(0, Host.run(concat(ROW, CHANNEL, "set:entryentity[0].adjadjustdata1=-20",
                "set:entryentity[0].adjadjustdata2=15", "op:save")));
        List<String> lines = HostLog.lines();
        assertTrue(lines.contains("[value] entryentity[0].adjbudgetbalance1 = 70"), lines.toString());
        assertTrue(lines.contains("[operation] save success"), lines.toString());
        List<String> details = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_adjustbill", "adjdetailentity.period.number,"
                + "adjdetailentity.budgetdata,adjdetailentity.adjustdata,adjdetailentity.finaldata", new QFilter[0])) {
            details.add(row.getString("adjdetailentity.period.number") + " " + amount(row, "budgetdata") + " "
                    + amount(row, "adjustdata") + " " + amount(row, "finaldata"));
        }
        assertEquals(Arrays.asList("M01 100 -20 80", "M02 50 15 65"), details);
    }

    /** Refused saves: a row without its account (named), a cut beyond the balance, no amount, a transfer not summing to 0. */
    @Test
    void incompleteOrUncoveredEntriesAreRefused() {
        assertEquals(0, Host.run(concat("op:save")));
        assertTrue(HostLog.lines().contains("[tip] 第1行预算科目未填写。"), HostLog.lines().toString());
        HostLog.clear();
        assertEquals(0, Host.run(concat(ROW, CHANNEL, "set:entryentity[0].adjadjustdata1=-80", "op:save")));
        assertTrue(HostLog.lines().contains("[tip] 第1行January调减金额超过预算余额。"), HostLog.lines().toString());
        HostLog.clear();
        assertEquals(0, Host.run(concat(ROW, "op:save")));
        assertTrue(HostLog.lines().contains("[tip] 调整金额不能全为0。"), HostLog.lines().toString());
        HostLog.clear();
        assertEquals(0, Host.run(concat("set:billtype=\"2\"", ROW, CHANNEL, "set:entryentity[0].adjadjustdata1=-20", "op:save")));
        assertTrue(HostLog.lines().contains("[tip] 调剂的调增与调减金额合计须为0。"), HostLog.lines().toString());
        assertEquals(0, QueryServiceHelper.query("eb_adjustbill", "id", new QFilter[0]).size());
    }

    /** A stored bill opened gets its details' budget, final amount and balance from the cube again. */
    @Test
    void openedBillIsRefreshedFromTheCube() {
        assertEquals(0, Host.run("--data", "src/test/resources/adjust/expense.json", "--data",
                "src/test/resources/adjust/expense-bill.json", "form", "eb_adjustbill", ExpenseBudgetAdjustPlugin.class.getName(),
                "control:entryentity=EntryGrid", "pk:900"));
        DynamicObject detail = Host.lastView().getModel().getEntryRowEntity("adjdetailentity", 0);
        assertEquals("100 90 70", detail.getBigDecimal("budgetdata").toPlainString() + " "
                + detail.getBigDecimal("finaldata").stripTrailingZeros().toPlainString() + " "
                + detail.getBigDecimal("budgetbalance").toPlainString());
    }

    private static String amount(DynamicObject row, String key) {
        return row.getBigDecimal("adjdetailentity." + key).stripTrailingZeros().toPlainString();
    }

    private static String[] concat(String... steps) {
        String[] args = Arrays.copyOf(OPEN, OPEN.length + steps.length);
        System.arraycopy(steps, 0, args, OPEN.length, steps.length);
        return args;
    }
}
