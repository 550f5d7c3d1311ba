package kd.epm.eb.formplugin.importplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.billimpexp.BillImportTempPluginTest;

class InternalCompanyMemberImportTest {

    @TempDir
    File dir;

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    @Test
    void newMembersGoUnderTheOuterOrgsAndOthersAreRefused() throws Exception {
        EntityMemberImportTest.run(InternalCompanyMemberImport.class.getName(), "InternalCompany", EntityMemberImportTest.xlsx(dir,
            new String[]{"C1", "Customer 1"},
            new String[]{"C2", "Customer 2", "ICEntity"},
            new String[]{"E1", "Org 1"}), "1");
        DynamicObject c1 = QueryServiceHelper.queryOne("epm_icmembertree", "parent,longnumber,level",
            new QFilter[]{new QFilter("number", "=", "C1")});
        assertEquals(132L, c1.getLong("parent"));
        assertEquals("InternalCompany!ICOEntity!C1", c1.getString("longnumber"));
        assertEquals(0, QueryServiceHelper.query("epm_icmembertree", "id", new QFilter[]{new QFilter("number", "in", new String[]{"C2", "E1"})}).size());
        try (Workbook book = WorkbookFactory.create(BillImportTempPluginTest.download("errors.xlsx"))) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("往来组织的上级只能是外部往来组织(ICOEntity)", sheet.getRow(4).getCell(4).getStringCellValue());
            assertEquals("存在相同编码的组织成员。", sheet.getRow(5).getCell(4).getStringCellValue());
        }
    }
}
