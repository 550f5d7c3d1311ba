package kd.epm.eb.formplugin.bgadjust.budgetform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

class BudgetFormReportProcessTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    /**
     * The report opened from an adjustment bill's budget form: the page's plug-in makes the process of the template's
     * type (fixed, dynamic); the sheet is locked; a cell clicked leaves its members for the budget form; a locked cell
     * double-clicked without a metric is refused on the bill.
     */
    @Test
    void cellMembersGoToTheBudgetFormAndAnIncompleteCellIsRefusedOnTheBill() {
        Class<?>[] types = {BudgetFormFixReportProcess.class, BudgetFormDynamicReportProcess.class};
        for (int i = 0; i < types.length; i++) {
            HostLog.clear();
            assertEquals(0, Host.run("--data", "src/test/resources/adjust/budgetform.json", "form", "eb_budgetformreport",
                    BudgetFormReportPlugin.class.getName(), "param:templateId=" + (31 + i), "parent:eb_adjustbill", "parent:bgm_budgetform"));
            assertTrue(HostLog.lines().contains("[client] InvokeControlMethod spreadap.lockSheets[[Sheet1]]"), HostLog.lines().toString());
            FormView report = Host.lastView();
            report.getPageCache().putBigObject("spread_manager_cache_key", ObjectSerialUtil.toByteSerialized(new Manager()));
            FixReportProcess process = ((BudgetFormReportPlugin) report.getPlugins().get(0)).getReportProcess();
            assertEquals(types[i], process.getClass());
            process.cellClick(new SpreadSelector(1, 2));
            IFormView budgetForm = report.getParentView();
            Object members = kd.bos.dataentity.serialization.SerializationUtils
                    .deSerializeFromBase64(budgetForm.getPageCache().get("rptDimMemberCache"));
            assertEquals("{Account=A01, Entity=E01}", new java.util.TreeMap<>((Map<?, ?>) members).toString());
            assertEquals("0", budgetForm.getPageCache().get("rptOrgViewIdCache"));
            process.doubleClickLockedCell(1, 2);
            assertTrue(HostLog.lines().contains("[tip] 添加调整数据失败，请选择完整维度组合的数据进行调整。"), HostLog.lines().toString());
        }
    }

    /** A report whose row 1 holds org E01 and account A01 (no metric). */
    static class Manager implements IEbSpreadManager {
        @Override
        public AreaInfo getAreaInfoByRowCol(int row, int col) {
            return null;
        }

        @Override
        public Map<String, Long> getDimemsionViews() {
            return Collections.emptyMap();
        }

        @Override
        public Map<String, CellDimMember> getRowpartitionDimMemsByRow(int row) {
            Map<String, CellDimMember> members = new HashMap<>();
            members.put("Entity", new CellDimMember("Entity", "E01", null));
            members.put("Account", new CellDimMember("Account", "A01", null));
            return members;
        }

        @Override
        public Map<String, CellDimMember> getColpartitionDimMemsByCol(int col) {
            return Collections.emptyMap();
        }
    }
}
