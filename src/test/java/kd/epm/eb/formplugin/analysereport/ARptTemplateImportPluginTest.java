package kd.epm.eb.formplugin.analysereport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.formplugin.template.TemplateHost;

class ARptTemplateImportPluginTest {

    private static final String TEMPLATES = "{\"tempData\":["
            + "{\"number\":\"RT05\",\"name\":\"Plan\",\"bizmodel\":\"BM01\",\"status\":\"1\",\"refVarData\":["
            + "{\"varkey\":\"k1\",\"vartype\":\"Combination\",\"var\":\"DC01\"},{\"varkey\":\"k2\",\"vartype\":\"Condition\",\"var\":\"C9\"}]},"
            + "{\"number\":\"RT06\",\"name\":\"Other\",\"bizmodel\":\"BMX\",\"status\":\"1\"}]}";

    /** The word file is copied through a file named by the time in the working directory: removed after the test. */
    @AfterEach
    void removeCopies() {
        File[] copies = new File(".").listFiles((d, name) -> name.matches("\\d{13}"));
        for (File copy : copies == null ? new File[0] : copies) {
            copy.delete();
        }
    }

    private static Path zip(Path dir) throws IOException {
        Path zip = dir.resolve("templates.zip");
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(out)) {
            zos.putNextEntry(new ZipEntry("allTempRefData.json"));
            zos.write(TEMPLATES.getBytes(StandardCharsets.UTF_8));
            zos.putNextEntry(new ZipEntry("Plan(RT05).docx"));
            zos.write("word".getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
        }
        return zip;
    }

    /** RT05 is saved with its matched variable and its word file; RT06's business model is unknown; the log says so. */
    @Test
    void templatesImportedFromAZipAndLogged(@TempDir Path dir) throws IOException {
        assertEquals(0, TemplateHost.runOn(AnalyseReportTemplateEditPluginTest.DATA, "eb_analyserpttemplateimport",
                ARptTemplateImportPlugin.class, "parent:eb_analyserpttemplatelist", "param:modelId=\"1\"",
                "upload:attachmentpanelap=" + zip(dir), "click:import"));
        FormView view = (FormView) Host.lastView();
        FormView bizModelSet = view.getShownViews().get(0);
        assertEquals("eb_analysebizmodelset", bizModelSet.getFormShowParameter().getFormId());
        List<?> read = SerializationUtils.deSerializeFromBase64(bizModelSet.getFormShowParameter().getCustomParam("readTemplateData"));
        view.fireClosedCallBack("templateBizModelSetting", read);
        assertTrue(HostLog.lines().contains("[tip] 部分引入成功，请查看引入日志。"));
        assertEquals(1, EntityStore.rows("eb_analysevarsel").size());
        assertEquals("Plan(RT05).docx", EntityStore.rows("bos_attachment").get(0).getString("name"));
        assertEquals(0, new File(".").listFiles((d, name) -> name.matches("\\d{13}")).length, "the word file's copy is removed");
        HostLog.clear();
        assertEquals(0, Host.run("list", "eb_rpttemplateimportlog", AnalyseReportTemplateImportLogList.class.getName(),
                "param:model=1"));
        assertTrue(HostLog.lines().contains("[list] eb_rpttemplateimportlog 3 rows"));
        List<String> messages = new java.util.ArrayList<>();
        EntityStore.rows("eb_rpttemplateimportlog").forEach(r -> messages.add(r.getString("message")));
        assertTrue(messages.contains("业务模型【BMX】在当前体系不存在。"));
        assertTrue(messages.contains("目标业务模型下不存在此编码的【判断条件】类型变量。"));
    }

    @Test
    void zipWithoutTemplateDataIsRefused(@TempDir Path dir) throws IOException {
        Path zip = dir.resolve("empty.zip");
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zip))) {
            zos.putNextEntry(new ZipEntry("readme.txt"));
        }
        assertEquals(0, TemplateHost.runOn(AnalyseReportTemplateEditPluginTest.DATA, "eb_analyserpttemplateimport",
                ARptTemplateImportPlugin.class, "param:modelId=\"1\"", "upload:attachmentpanelap=" + zip, "click:import"));
        assertTrue(TemplateHost.printed("[error] 找不到模板数据allTempRefData.json文件"));
    }
}
