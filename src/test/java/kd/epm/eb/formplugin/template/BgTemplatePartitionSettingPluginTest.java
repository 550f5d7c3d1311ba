package kd.epm.eb.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.ITemplateModel;

class BgTemplatePartitionSettingPluginTest {

    private static final String FIELD = "epm_entitymembertree1s";

    /** A template whose hidden dimension Entity is set to the group (E00), given as JSON. */
    private static String template() {
        return "param:TemplateModel={\"@class\": \"kd.epm.eb.spread.template.afix.FixTemplateModel\", \"viewpointmembentry\": [{"
                + "\"dimension\": {\"id\": 10, \"name\": \"Entity\", \"number\": \"Entity\", \"dseq\": 1, \"memberModel\": \"epm_entitymembertree\"},"
                + "\"member\": {\"id\": 101, \"name\": \"Group\", \"number\": \"E00\", \"scope\": 10}}]}";
    }

    private static int run(String formId, Class<?> plugin, String... steps) {
        String[] args = new String[steps.length + 3];
        args[0] = "param:KEY_MODEL_ID=1";
        args[1] = "param:templateId=501";
        args[2] = template();
        System.arraycopy(steps, 0, args, 3, steps.length);
        return TemplateHost.run(formId, plugin, args);
    }

    @Test
    void hiddenMemberPickedAndTemplateReturned() {
        assertEquals(0, run("eb_templatepartitionset", BgTemplatePartitionSettingPlugin.class, "click:" + FIELD,
            "closed:" + FIELD + "=[102]", "click:btnok"));
        assertTrue(HostLog.lines().contains("[value] " + FIELD + " = Group"), "the template's member is shown");
        assertTrue(HostLog.lines().contains("[value] " + FIELD + " = Head office"));
        ITemplateModel returned = (ITemplateModel) ObjectSerialUtil.deSerializedBytes((String) Host.lastView().getReturnData());
        assertEquals("E01", returned.getViewpointmembentry().get(0).getMember().getNumber());
    }

    /** The group is outside the template's dimension relation: the fixed template's settings do not return it either. */
    @Test
    void memberOutsideTheDimensionRelationIsRefused() {
        assertEquals(0, run("eb_fixtemplatedimset", BgFixTemplateDimSettingPlugin.class, "click:btnok"));
        assertTrue(TemplateHost.printed("[tip] 当前预算模板启用了维度关系"));
        assertNull(Host.lastView().getReturnData());
    }
}
