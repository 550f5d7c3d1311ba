package kd.epm.eb.formplugin.dataintegration.plugin.syssetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.business.dataintegration.entity.syssetting.EasSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.EbSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.GlSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.billimpexp.BillImportTempPluginTest;
import kd.epm.eb.formplugin.billimpexp.star.EntryExportStart;
import kd.epm.eb.formplugin.billimpexp.star.EntryImportStart;

class MemberMapImportHandlerTest {

    static final String DATA = "src/test/resources/integration/syssetting.json";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    /**
     * GL accounts mapped to EB entities: the page's maps exported to an .xlsx and imported back into the emptied page;
     * a row whose account was made by another org is refused by the GL validator, and a row repeating another by the handler.
     */
    @Test
    void exportedMapsImportBackAndBadRowsAreRefused() throws Exception {
        assertEquals(0, Host.run("--data", DATA, "form", "eb_integration_membermap", "-", "control:entryentity=EntryGrid",
                "set:entryentity[0].sourcenumber=1001", "set:entryentity[0].acctorgnumber=ORG1", "set:entryentity[0].targetnumber=E01",
                "set:entryentity[1].sourcenumber=1002", "set:entryentity[1].acctorgnumber=ORG1", "set:entryentity[1].targetnumber=E02"));
        GlSysSetting source = new GlSysSetting();
        source.setBizField("account");
        source.setGlObj(80L);
        Sheet errors = exportAndImportBack(params(source, "4"), true, sheet -> {
            assertEquals("维度成员映射", sheet.getRow(0).getCell(0).getStringCellValue());
            Row row = sheet.getRow(6);
            assertEquals("1002", row.getCell(0).getStringCellValue());
            assertEquals("E02", row.getCell(2).getStringCellValue());
            copy(row, sheet.createRow(7)).getCell(1).setCellValue("ORG2");
            copy(row, sheet.createRow(8));
        });
        DynamicObjectCollection rows = Host.lastView().getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals("Bank", rows.get(1).getString("sourcename"));
        assertEquals("Branch", rows.get(1).getString("targetname"));
        assertEquals("科目编码与创建组织编码不匹配", errors.getRow(7).getCell(errors.getRow(7).getLastCellNum() - 1).getStringCellValue());
        assertEquals("与第7行内容重复", errors.getRow(8).getCell(errors.getRow(8).getLastCellNum() - 1).getStringCellValue());
        assertTrue(HostLog.lines().contains("[tip] 成功引入2条数据，失败2条，请查看失败详情"), HostLog.lines().toString());
    }

    /**
     * Maps of several fields of an EAS object, imported back onto the page that still has them: the file offers the
     * object's fields; a row of another field is refused by the EAS validator, a row the page has already by the handler.
     */
    @Test
    void rowOfAFieldOutsideTheObjectIsRefused() throws Exception {
        assertEquals(0, Host.run("--data", DATA, "form", "eb_integration_membermap", "-", "control:entryentity=EntryGrid",
                "control:entryentity.bizfieldcol=ComboEdit", "set:entryentity[0].bizfieldcol=FAccount",
                "set:entryentity[0].sourcenumber=A1", "set:entryentity[0].targetnumber=E01"));
        EasSysSetting source = new EasSysSetting();
        source.setObj(70L);
        source.setUseMulBizField(true);
        Sheet errors = exportAndImportBack(params(source, "5"), false, sheet -> {
            assertEquals("[FAccount, FCostCenter]", Arrays.toString(
                    sheet.getDataValidations().get(0).getValidationConstraint().getExplicitListValues()));
            copy(sheet.getRow(5), sheet.createRow(6));
            sheet.getRow(5).getCell(2).setCellValue("FBad");
        });
        assertEquals(1, Host.lastView().getModel().getEntryEntity("entryentity").size());
        assertEquals("bizfieldcol：FBad不存在", errors.getRow(5).getCell(errors.getRow(5).getLastCellNum() - 1).getStringCellValue());
        assertEquals("与页面上分录第1行内容重复", errors.getRow(6).getCell(errors.getRow(6).getLastCellNum() - 1).getStringCellValue());
    }

    /**
     * The page's maps exported to an .xlsx, which is edited and imported back into the page (emptied first, or not), as
     * its buttons do; gives the sheet of the error file.
     */
    private static Sheet exportAndImportBack(Map<String, Object> params, boolean emptyPage, Consumer<Sheet> edit) throws Exception {
        FormView page = Host.lastView();
        params.put("IMPORTHANDLERCLASSNAME", MemberMapExportHandler.class.getName());
        new EntryExportStart("entryentity").exportData(page, params);
        File exported = BillImportTempPluginTest.download("maps.xlsx");
        File file = new File(exported.getParentFile(), "upload.xlsx");
        try (Workbook book = WorkbookFactory.create(exported); FileOutputStream out = new FileOutputStream(file)) {
            edit.accept(book.getSheetAt(0));
            book.write(out);
        }
        if (emptyPage) {
            page.getModel().deleteEntryData("entryentity");
        }
        page.showForm(new FormShowParameter());
        FormView importForm = page.getShownViews().get(0);
        try (InputStream in = Files.newInputStream(file.toPath())) {
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), in, 60);
            importForm.getPageCache().put("file_url", SerializationUtils.toJsonString(Collections.singletonList(url)));
        }
        params.put("IMPORTHANDLERCLASSNAME", MemberMapImportHandler.class.getName());
        assertFalse(new EntryImportStart("entryentity").importData(importForm, params));
        return WorkbookFactory.create(BillImportTempPluginTest.download("errors.xlsx")).getSheetAt(0);
    }

    /** Member maps read from a source system of that scheme type into EB's Entity dimension of model 1. */
    private static Map<String, Object> params(SysSettingInfo source, String scheme) {
        EbSysSetting target = new EbSysSetting();
        target.setDim(5L);
        Map<String, Object> params = new HashMap<>();
        params.put("sourceSysSetting", SerializationUtils.toJsonString(source));
        params.put("targetSysSetting", SerializationUtils.toJsonString(target));
        params.put("type", "1");
        params.put("scheme", scheme);
        params.put("model", 1L);
        return params;
    }

    private static Row copy(Row from, Row to) {
        from.forEach(cell -> to.createCell(cell.getColumnIndex()).setCellValue(cell.getStringCellValue()));
        return to;
    }
}
