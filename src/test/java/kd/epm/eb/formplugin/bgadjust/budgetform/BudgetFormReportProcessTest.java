package kd.epm.eb.formplugin.bgadjust.budgetform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;

class BudgetFormReportProcessTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    /**
     * The report opened from adjustment bill 500's budget form on a template (fixed, dynamic): the page's plug-in makes
     * the process of the template's type, which shows the report's values and locks the sheet; the header cell
     * double-clicked is refused on the bill; a cell clicked leaves its members for the budget form, and double-clicked
     * adds its row to the bill.
     */
    @Test
    void aReportCellGoesToTheBudgetFormAndTheBill() {
        Class<?>[] types = {BudgetFormFixReportProcess.class, BudgetFormDynamicReportProcess.class};
        for (int i = 0; i < types.length; i++) {
            reset();
            assertEquals(0, Host.run("--data", "src/test/resources/adjust/budgetform.json", "--data",
                    "src/test/resources/adjust/budgetformreport.json", "form", "eb_budgetformreport",
                    BudgetFormReportPlugin.class.getName(), "param:templateId=" + (33 + i), "parent:eb_adjustbill",
                    "parentpk:500", "parent:bgm_budgetform", "custom:spreadap=doubleClickLockedCell:{\"r\":0,\"c\":1}",
                    "custom:spreadap=cellClick:{\"r\":2,\"c\":1}", "custom:spreadap=doubleClickLockedCell:{\"r\":2,\"c\":1}"));
            assertTrue(HostLog.lines().contains("[client] InvokeControlMethod spreadap.lockSheets[[Sheet1]]"), HostLog.lines().toString());
            assertTrue(HostLog.lines().stream().anyMatch(l -> l.contains("updateCellValue2") && l.contains("{\"r\":2,\"c\":1,\"v\":480")));
            assertTrue(HostLog.lines().contains("[tip] 添加调整数据失败，请选择完整维度组合的数据进行调整。"));
            FormView report = Host.lastView();
            assertEquals(types[i], ((BudgetFormReportPlugin) report.getPlugins().get(0)).getReportProcess().getClass());
            IFormView budgetForm = report.getParentView();
            Object members = SerializationUtils.deSerializeFromBase64(budgetForm.getPageCache().get("rptDimMemberCache"));
            assertEquals("{Account=A01, BudgetPeriod=FY2026, Entity=E02, Metric=Money}", new TreeMap<>((Map<?, ?>) members).toString());
            assertEquals("0", budgetForm.getPageCache().get("rptOrgViewIdCache"));
            DynamicObjectCollection rows = budgetForm.getParentView().getModel().getEntryEntity("entryentity");
            assertEquals(1, rows.size());
            assertEquals("E02", rows.get(0).getDynamicObject("adjentity").getString("number"));
        }
    }
}
