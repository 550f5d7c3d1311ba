package kd.epm.eb.formplugin.template.templateview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.epm.eb.formplugin.template.TemplateHost;
import kd.epm.eb.spread.template.afix.multisetting.FixTemplateDynTitle;

class FixTemplateDynamicTitlePluginTest {

    private static int run(String coldims, String... steps) {
        String[] head = {"control:dimension=ComboEdit", "control:entryentity=EntryGrid", "param:KEY_MODEL_ID=1",
            "param:coldims=" + coldims, "param:rowHeaderSize=1", "param:startPosition=0:2", "param:areaRange=B2:F8"};
        String[] args = new String[head.length + steps.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return TemplateHost.run("eb_fixtemplatedyntitle", FixTemplateDynamicTitlePlugin.class, args);
    }

    private static String dims() {
        return SerializationUtils.serializeToBase64(Arrays.asList("Entity", "Account"));
    }

    @Test
    void titleAreaIsReturnedRelativeToTheDataArea() {
        assertEquals(0, run(dims(), "set:entryentity[0].titlerange=C2:D2", "set:entryentity[0].dimension=Entity",
                "set:entryentity[0].splittype=\"0\"", "set:entryentity[0].prefix=P", "click:btnok"));
        List<FixTemplateDynTitle> titles = (List<FixTemplateDynTitle>) Host.lastView().getReturnData();
        assertEquals("1:0", titles.get(0).getTitleStartPosition());
        assertEquals("2:0", titles.get(0).getTitleEndPosition());
        assertEquals("Entity", titles.get(0).getTitleDimension());
        assertEquals("P", titles.get(0).getTitlePrefix());
    }

    @Test
    void missingOutsideAndOverlappingTitlesAreRefused() {
        assertEquals(0, run(dims(), "set:entryentity[0].titlerange=C2:D2", "click:btnok",
                "set:entryentity[0].dimension=Entity", "set:entryentity[0].splittype=\"0\"",
                "set:entryentity[0].titlerange=C5:D5", "click:btnok",
                "set:entryentity[0].titlerange=C2:D2", "set:entryentity[1].titlerange=D2:E2",
                "set:entryentity[1].dimension=Account", "set:entryentity[1].splittype=\"0\"", "click:btnok"));
        assertTrue(HostLog.lines().contains("[error] 请先按要求填写好动态列设置"));
        assertTrue(HostLog.lines().contains("[tip] 请输入C2:F3内的有效区域"));
        assertTrue(HostLog.lines().contains("[tip] 动态标题列区域C2:D2与D2:E2存在重叠的区域。"));
        assertNull(Host.lastView().getReturnData());
        assertEquals(0, run("null"));
        assertTrue(HostLog.lines().contains("[error] 数据异常：列维度信息为空请联系管理员。"));
    }
}
