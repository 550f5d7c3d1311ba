package kd.epm.eb.formplugin.centralized;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;

class CentralControlListPluginTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    private static int run(String... steps) {
        List<String> args = new ArrayList<>(Arrays.asList("--data", "src/test/resources/bills/centralized.json", "list",
                "eb_centralized_entity:eb_centralizedlist", CentralControlListPlugin.class.getName(),
                "control:bussmodel=ListColumn", "control:entityrange=ListColumn", "set:model=@epm_model:1"));
        args.addAll(Arrays.asList(steps));
        return Host.run(args.toArray(new String[0]));
    }

    /** The model's schemes with a business model are listed; one is exported to a real file; starting another stops it. */
    @Test
    void schemesListedExportedAndStarted() throws Exception {
        assertEquals(0, run("row:billlistap=0", "item:btn_export", "row:billlistap=1", "item:btn_start"));
        assertTrue(HostLog.lines().contains("[list] eb_centralized_entity 2 rows"));
        String path = HostLog.lines().stream().filter(l -> l.startsWith("[tempfile] ")).findFirst().get().substring(11);
        try (Workbook wb = WorkbookFactory.create(new File(path))) {
            Row row = wb.getSheetAt(0).getRow(1);
            StringBuilder text = new StringBuilder();
            row.forEach(c -> text.append(new DataFormatter().formatCellValue(c)).append('|'));
            assertEquals("CC01|Travel|BM01|Entity|true|E00|E00:50|E01|Entity,Channel|", text.toString());
        }
        assertTrue(HostLog.lines().contains("[success] 启用成功。"));
        assertFalse(EntityStore.find("eb_centralized_entity", 81L).getBoolean("status"));
        assertTrue(EntityStore.find("eb_centralized_entity", 82L).getBoolean("status"));
    }

    /** Without a selection export, modify and delete are refused; only the delete operation on a selection asks to delete. */
    @Test
    void selectionChecksAndDelete() {
        assertEquals(0, run("item:btn_export", "item:btn_modify", "op:delete=donothing", "row:billlistap=1", "op:refresh"));
        assertTrue(HostLog.lines().contains("[tip] 请选择要引出的数据。"));
        assertTrue(HostLog.lines().contains("[tip] 请选择要修改的数据"));
        assertTrue(HostLog.lines().contains("[tip] 请至少选择一条记录"));
        assertFalse(HostLog.lines().stream().anyMatch(l -> l.startsWith("[confirm]")), HostLog.lines().toString());
        reset();
        assertEquals(0, run("row:billlistap=1", "op:delete=donothing", "confirm:delete=Yes"));
        assertTrue(HostLog.lines().contains("[success] 删除成功。"));
        assertNull(EntityStore.find("eb_centralized_entity", 82L));
    }
}
