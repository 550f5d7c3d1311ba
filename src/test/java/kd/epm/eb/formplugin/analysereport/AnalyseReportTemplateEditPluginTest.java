package kd.epm.eb.formplugin.analysereport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.epm.eb.common.analysereport.constants.AnalyseReportTemplate;
import kd.epm.eb.formplugin.template.TemplateHost;

class AnalyseReportTemplateEditPluginTest {

    static final String DATA = "src/test/resources/templates/analyse.json";

    private static int edit(String number, String name) {
        return TemplateHost.runOn(DATA, "eb_analysereporttemplateedit", AnalyseReportTemplateEditPlugin.class,
                "control:model=BasedataEdit:epm_model", "control:bizmodel=BasedataEdit:eb_businessmodel", "param:model=1",
                "set:number=" + number, "set:name=" + name, "set:description=Sales by month", "set:status=true",
                "set:bizmodel=@eb_businessmodel:60", "item:btn_ok");
    }

    @Test
    void templateEditedAndReturned() {
        assertEquals(0, edit("RT01", "Quarterly report"));
        AnalyseReportTemplate template = (AnalyseReportTemplate) Host.lastView().getReturnData();
        assertEquals("RT01", template.getNumber());
        assertEquals(Long.valueOf(60), template.getBizModelid());
        assertEquals(Long.valueOf(1), template.getModelid());
        assertTrue(template.isEnable());
    }

    @Test
    void badOrTakenNumbersAndNamesAreRefused() {
        assertEquals(0, edit("RT 01", "Quarterly report"));
        assertTrue(HostLog.lines().contains("[tip] 编码不能输入空格。"));
        assertEquals(0, edit("RT00", "Quarterly report"));
        assertTrue(HostLog.lines().contains("[tip] 编码在该体系下已经存在"));
        assertEquals(0, edit("RT02", "Monthly report"));
        assertTrue(HostLog.lines().contains("[tip] 名称在该体系下已经存在"));
        assertNull(Host.lastView().getReturnData());
    }
}
