package kd.epm.eb.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqDto;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;

class BGFixTemplateSeqSettingPluginTest {

    /** A data area of the fixed template. */
    static class Area implements IMultiAreaSetting {
        private static final long serialVersionUID = 1L;
        private final String range;

        Area(String range) {
            this.range = range;
        }

        @Override
        public String getAreaRange() {
            return range;
        }

        @Override
        public Map<String, List<PropertyObj>> getDimPropertys() {
            return null;
        }

        @Override
        public String getFloatDimNumber() {
            return null;
        }
    }

    private static int run(String... steps) {
        FixTemplateModel model = new FixTemplateModel();
        model.getAreaRanges().add(new Area("E3:H10"));
        FixReportRowSeqDto seq = new FixReportRowSeqDto();
        seq.setSeqstart(1);
        seq.setSeqPrefix("No");
        String[] args = new String[steps.length + 5];
        args[0] = "parent:eb_templateedit";
        args[1] = "parent:eb_fixtemplatearea";
        args[2] = "param:arae=E3:H10";
        args[3] = "param:seqinfo=" + ObjectSerialUtil.toByteSerialized(seq);
        args[4] = "param:TemplateModel=" + ObjectSerialUtil.toByteSerialized(model);
        System.arraycopy(steps, 0, args, 5, steps.length);
        return TemplateHost.run("eb_fixtemplateseqset", BGFixTemplateSeqSettingPlugin.class, args);
    }

    @Test
    void seqColumnLeftOfTheAreaIsReturned() {
        assertEquals(0, run("set:seqcol=C", "set:suffix=.", "click:btn_ok"));
        FixReportRowSeqDto seq = (FixReportRowSeqDto) Host.lastView().getReturnData();
        assertEquals(Integer.valueOf(2), seq.getSeqcol(), "two columns left of E");
        assertEquals(Integer.valueOf(1), seq.getSeqstart());
        assertEquals("No", seq.getSeqPrefix());
        assertEquals(".", seq.getSeqSuffix());
    }

    @Test
    void badColumnsAndPrefixesAreRefused() {
        assertEquals(0, run("set:seqcol=F", "click:btn_ok", "set:seqcol=c", "set:seqcol=B", "set:prefix=a-b",
                "click:btn_ok", "click:btn_ok"));
        assertTrue(TemplateHost.printed("[tip] 序号列必须在数据区域外"));
        assertTrue(TemplateHost.printed("[tip] 请输入正确的列序号"));
        // a click after a refused column only clears the refusal
        assertTrue(TemplateHost.printed("[tip] 序号前缀或后缀只能使用英文"));
        assertNull(Host.lastView().getReturnData());
    }
}
