package kd.epm.eb.formplugin.rpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.bos.servicehelper.QueryServiceHelper;

class RpaIntegrationListPluginTest {

    private static final String DATA = "src/test/resources/integration/rpa.json";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        ModelCacheContext.remove();
        HostLog.clear();
    }

    private static String run(String kind, String entity, String plugin, String... steps) {
        String[] args = new String[6 + steps.length];
        String[] head = {"--data", DATA, kind, entity, plugin, "control:model=BasedataEdit:epm_model"};
        System.arraycopy(head, 0, args, 0, 6);
        System.arraycopy(steps, 0, args, 6, steps.length);
        assertEquals(0, Host.run(args));
        return String.join("\n", HostLog.lines());
    }

    private static String runList(String... steps) {
        String[] all = new String[steps.length + 2];
        all[0] = "control:treecheckbox=CheckBoxEdit";
        all[1] = "node:catetree=11";
        System.arraycopy(steps, 0, all, 2, steps.length);
        return run("list", "eb_rpa_integration", RpaIntegrationListPlugin.class.getName(), all);
    }

    /** A scheme copied with its sheet maps; one whose sheet maps are not all effective is not enabled; a scheme deleted. */
    @Test
    void schemesAreCopiedRefusedEnablingAndDeleted() {
        String out = runList("row:billlistap=0", "item:btn_copy", "row:billlistap=1", "item:btn_enable",
                "row:billlistap=1", "item:btn_delete", "confirm:deleteRpaIntegrationConfirm=Yes");
        assertTrue(out.contains("[success] 复制成功。"), out);
        assertTrue(out.contains("[saved] eb_rpa_sheetmapping"), out);
        assertTrue(out.contains("[tip] 存在表格映射无数据或者表格映射的数据未全部生效的RPA集成方案不能启用。"), out);
        assertTrue(out.contains("[deleted] eb_rpa_sheetmapping 31") && out.contains("[deleted] eb_rpa_integration 21"), out);
        assertEquals(2, QueryServiceHelper.query("eb_rpa_integration", "id", null).size());
    }

    /** A sheet map without cell maps can't be made effective. */
    @Test
    void sheetMapWithoutCellsIsNotMadeEffective() {
        String out = run("list", "eb_rpa_sheetmapping", RpaSheetMappingListPlugin.class.getName(), "param:integrationId=21",
                "row:billlistap=0", "item:btn_enable");
        assertTrue(out.contains("[tip] 未映射的数据不能修改为生效状态。"), out);
    }

    /** The skill counts the task logs of the span by kind, successes and entities/templates handled. */
    @Test
    void skillCountsTheTaskLogsOfTheSpan() {
        assertEquals(0, Host.run("--data", DATA, "skill", "kd.epm.eb.formplugin.rpa.skill.RpaSkillAPI", "RPA",
                "2026-12-01 00:00:00", "2026-12-31 00:00:00"));
        String out = String.join("\n", HostLog.lines());
        assertTrue(out.contains("[skill] RPA total=3 fail=1"), out);
        assertTrue(out.contains("\"number\":\"RPARunTimes\",\"name\":\"RPA执行次数\",\"value\":\"2\""), out);
        assertTrue(out.contains("\"number\":\"ManualProcessDataSize\",\"name\":\"手动导出成功处理的组织和模板数\",\"value\":\"1, 2\""), out);
    }

    /** Entity refs imported from .xlsx: a good row saved, a row of an unknown scheme reported in the error file. */
    @Test
    void entityRefsImportedAndABadRowReported(@TempDir File dir) throws Exception {
        File file = new File(dir, "refs.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet();
            String[][] rows = {{"scheme*", "", "entity*", "", "corp*", "name*", "type*"},
                    {"RPA01", "", "E00", "", "C001", "Corp 1", "单户表"}, {"RPA09", "", "E00", "", "C002", "Corp 2", "单户表"}};
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
        }
        String out = run("form", "eb_rpa_entityref_import", RpaEntityRefImportPlugin.class.getName(), "param:KEY_MODEL_ID=1",
                "set:importtype=\"1\"", "upload:attachment=" + file, "click:btn_import");
        assertTrue(out.contains("[saved] eb_rpa_entity_ref"), out);
        assertTrue(out.contains("[tip] 上传文件有误，详情请查看导出文件。"), out);
        List<?> refs = QueryServiceHelper.query("eb_rpa_entity_ref", "number", null);
        assertEquals(1, refs.size());
    }
}
