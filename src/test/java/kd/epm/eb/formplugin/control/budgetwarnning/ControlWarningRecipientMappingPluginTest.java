package kd.epm.eb.formplugin.control.budgetwarnning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class ControlWarningRecipientMappingPluginTest {

    private static final String[] MAP_ORG = {"set:orgtype=1", "set:number=RM01", "set:name=Recipients",
            "set:entryentity[0].org=1", "set:entryentity[0].person=[2,3]", "set:entryentity[0].status=true"};

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    @Test
    void orgMappedToRecipientsIsSavedAndExported() throws Exception {
        List<String> lines = run("set:entryentity[1].org=2", "set:entryentity[1].person=[1]", "op:save", "item:export");
        DynamicObject saved = EntityStore.rows("bgc_recipientmapping").get(0);
        assertEquals(2, saved.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("person").size());
        String file = lines.stream().filter(l -> l.startsWith("[tempfile] ")).findFirst().get().substring(11);
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(file))) {
            Row row = book.getSheetAt(0).getRow(2);
            assertEquals("行政组织", row.getCell(0).getStringCellValue());
            assertEquals("Head office", row.getCell(3).getStringCellValue());
            assertEquals("Alice,Bob", row.getCell(5).getStringCellValue());
            assertEquals("u02,u03", row.getCell(6).getStringCellValue());
            assertEquals("启用", row.getCell(7).getStringCellValue());
            assertEquals("Admin", book.getSheetAt(0).getRow(3).getCell(5).getStringCellValue());
        }
    }

    @Test
    void switchingOrgTypeAsksThenClearsOrKeepsTheMapping() {
        List<String> lines = run("set:orgtype=0", "confirm:switchOrgType&1=Cancel");
        assertTrue(lines.contains("[confirm] 切换组织类型会清除组织与人员映射数据，是否继续? [OKCancel] callback=switchOrgType&1"));
        assertEquals("1", Host.lastView().getModel().getValue("orgtype"));
        assertEquals(1, Host.lastView().getModel().getEntryRowCount("entryentity"));
        run("set:orgtype=0", "confirm:switchOrgType&1=Yes");
        assertEquals(0, Host.lastView().getModel().getEntryRowCount("entryentity"));
    }

    private static List<String> run(String... steps) {
        String[] args = {"--data", "src/test/resources/control/recipients.json", "form", "bgc_recipientmapping",
                ControlWarningRecipientMappingPlugin.class.getName(), "param:KEY_MODEL_ID=1", "control:model=BasedataEdit:epm_model",
                "control:businessmodel=BasedataEdit:eb_businessmodel", "control:entryentity.org=BasedataEdit:bos_adminorg",
                "control:entryentity.person=MulBasedataEdit:bos_user", "control:entryentity=EntryGrid"};
        String[] all = new String[args.length + MAP_ORG.length + steps.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(MAP_ORG, 0, all, args.length, MAP_ORG.length);
        System.arraycopy(steps, 0, all, args.length + MAP_ORG.length, steps.length);
        assertEquals(0, Host.run(all));
        return HostLog.lines();
    }
}
