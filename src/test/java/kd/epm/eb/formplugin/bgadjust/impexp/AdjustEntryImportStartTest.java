package kd.epm.eb.formplugin.bgadjust.impexp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.billimpexp.BillImportTempPlugin;
import kd.epm.eb.formplugin.billimpexp.BillImportTempPluginTest;

class AdjustEntryImportStartTest {

    private static final String[] OPEN = {"--data", "src/test/resources/adjust/entry.json", "form", "eb_billimport",
            BillImportTempPlugin.class.getName(), "param:IMPENTITYKEY=eb_adjustbill",
            "param:IMPPARAMSKEY={\"IMPSTARTCLASSNAME\":\"" + AdjustEntryImportStart.class.getName()
                    + "\",\"IMPORTHANDLERCLASSNAME\":\"" + ExpenseBudgetAdjustEntryImportHandler.class.getName()
                    + "\",\"model\":3000000000001,\"billtype\":\"2\",\"entityKey\":\"eb_adjustbill\"}",
            "control:attachmentpanelap=AttachmentPanel"};

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    /** Entries filled into the downloaded template come back to the bill; a row whose org is not a leaf is reported. */
    @Test
    void importedEntriesReturnToTheBillAndANonLeafOrgIsReported() throws Exception {
        assertEquals(0, Host.run(concat("click:btndownload")));
        File file = new File(BillImportTempPluginTest.download("template.xlsx").getParentFile(), "entries.xlsx");
        try (Workbook book = WorkbookFactory.create(new File(file.getParentFile(), "template.xlsx"))) {
            Sheet sheet = book.getSheetAt(0);
            fill(sheet, 4, "20.5", "G2", "E01", "A01", "M01", "C01");
            fill(sheet, 5, "5", "G2", "E00", "A01", "M01", "C01");
            try (FileOutputStream out = new FileOutputStream(file)) {
                book.write(out);
            }
        }
        assertEquals(0, Host.run(concat("upload:attachmentpanelap=" + file, "click:import")));
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) Host.lastView().getReturnData();
        assertEquals("true", data.get("hasError"));
        @SuppressWarnings("unchecked")
        Map<Integer, DynamicObject> rows = (Map<Integer, DynamicObject>) data.get("data");
        assertEquals(1, rows.size());
        DynamicObject row = rows.values().iterator().next();
        assertEquals("E01", row.getString("entity.number"));
        assertEquals("C01", row.getString("customdim1.number"));
        Sheet errors = ((Workbook) data.get("sheets")).getSheetAt(0);
        Row errorRow = errors.getRow(5);
        assertEquals("组织的成员编码【E00】为非明细节点", errorRow.getCell(errorRow.getLastCellNum() - 1).getStringCellValue());
        assertTrue(HostLog.lines().contains("[close] eb_billimport"), HostLog.lines().toString());
    }

    /** A new model, no adjustment bill stored yet: the template still has the entry's columns. */
    @Test
    void templateWithNoBillStored() throws Exception {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(OPEN[1])), StandardCharsets.UTF_8),
                Feature.OrderedField);
        data.remove("eb_adjustbill");
        EntityStore.load(data.toJSONString());
        assertEquals(0, Host.run(Arrays.copyOfRange(concat("click:btndownload"), 2, OPEN.length + 1)));
        try (Workbook book = WorkbookFactory.create(BillImportTempPluginTest.download("template.xlsx"))) {
            List<String> keys = new ArrayList<>();
            book.getSheetAt(0).getRow(2).forEach(c -> keys.add(c.getStringCellValue()));
            assertEquals(Arrays.asList("adjdetailentity.entity.number", "adjdetailentity.entity.name",
                    "adjdetailentity.account.number", "adjdetailentity.account.name", "adjdetailentity.period.number",
                    "adjdetailentity.period.name", "adjdetailentity.customdim1.number", "adjdetailentity.customdim1.name",
                    "adjdetailentity.adjustdata", "adjdetailentity.groupnum", "adjdetailentity.adjexplain"), keys);
        }
    }

    private static String[] concat(String... steps) {
        String[] args = Arrays.copyOf(OPEN, OPEN.length + steps.length);
        System.arraycopy(steps, 0, args, OPEN.length, steps.length);
        return args;
    }

    /** Writes adjustdata, groupnum and the members' numbers into the columns that the key row names. */
    private static void fill(Sheet sheet, int r, String amount, String group, String entity, String account,
            String period, String channel) {
        String[] keys = {"adjustdata", "groupnum", "entity.number", "account.number", "period.number", "customdim1.number"};
        String[] values = {amount, group, entity, account, period, channel};
        Row row = sheet.createRow(r);
        for (Cell key : sheet.getRow(2)) {
            for (int i = 0; i < keys.length; i++) {
                if (("adjdetailentity." + keys[i]).equals(key.getStringCellValue())) {
                    row.createCell(key.getColumnIndex()).setCellValue(values[i]);
                }
            }
        }
    }
}
