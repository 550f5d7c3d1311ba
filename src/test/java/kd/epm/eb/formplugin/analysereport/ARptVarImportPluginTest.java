package kd.epm.eb.formplugin.analysereport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.formplugin.template.TemplateHost;

class ARptVarImportPluginTest {

    private static final String VARS = "{\"Combination\":[{\"number\":\"DC01\",\"name\":\"Revenue (new)\"},"
            + "{\"number\":\"DC03\",\"name\":\"Cost\",\"metricdatatype\":\"1\"}],\"Parameter\":[{\"number\":\"P01\",\"name\":\"Year\"}]}";

    private static void importFile(Path file, String importType) {
        assertEquals(0, TemplateHost.runOn(AnalyseReportTemplateEditPluginTest.DATA, "eb_analysevarimport",
                ARptVarImportPlugin.class, "parent:eb_analysevarlist", "param:modelId=\"1\"", "param:bizModelId=\"60\"",
                "set:importtype=\"" + importType + "\"", "upload:attachmentpanelap=" + file, "click:import"));
    }

    /** Replacing: the existing combination is overwritten, the new ones are added. */
    @Test
    void variablesImportedFromAJsonFile(@TempDir Path dir) throws IOException {
        Path file = Files.write(dir.resolve("vars.json"), VARS.getBytes(StandardCharsets.UTF_8));
        importFile(file, "2");
        assertTrue(HostLog.lines().contains("[success] 引入成功。"));
        assertEquals("Revenue (new)", EntityStore.find("eb_dimcombinationentity", 91L).getString("name"));
        assertEquals(3, EntityStore.rows("eb_dimcombinationentity").size());
        assertEquals(1, EntityStore.rows("eb_dimensionparameter").size());
        assertTrue(HostLog.lines().contains("[close] eb_analysevarimport"));
    }

    @Test
    void takenNumbersBadFilesAndWrongTypesAreRefused(@TempDir Path dir) throws IOException {
        importFile(Files.write(dir.resolve("vars.json"), VARS.getBytes(StandardCharsets.UTF_8)), "1");
        assertTrue(HostLog.lines().contains("[tip] 部分引入失败，请查看引入日志。"), "DC01 exists and is not replaced");
        importFile(Files.write(dir.resolve("bad.json"), "{".getBytes(StandardCharsets.UTF_8)), "1");
        assertTrue(TemplateHost.printed("[error] 引入失败，引入文件不是有效的json文件。"));
        assertEquals(null, Host.lastView().getReturnData(), "the form stays open");
        importFile(Files.write(dir.resolve("vars.xlsx"), new byte[0]), "1");
        assertTrue(TemplateHost.printed("[tip] 请先上传文件"), "an .xlsx is not taken");
    }
}
