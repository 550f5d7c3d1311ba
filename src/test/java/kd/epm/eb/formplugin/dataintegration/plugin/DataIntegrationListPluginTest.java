package kd.epm.eb.formplugin.dataintegration.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.dataintegration.entity.GlBizFieldType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

class DataIntegrationListPluginTest {

    private static final String DATA = "src/test/resources/integration/schemes.json";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static String list(String... steps) {
        String[] head = {"--data", DATA, "list", "eb_integration", DataIntegrationListPlugin.class.getName(),
                "control:model=BasedataEdit:epm_model", "control:exeschemetree=TreeView"};
        String[] args = Arrays.copyOf(head, head.length + steps.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        assertEquals(0, Host.run(args));
        return String.join("\n", HostLog.lines());
    }

    /**
     * The model's input schemes listed under the execute-scheme tree; a new one's base info filled and the scheme form
     * opened on it under the focused execute scheme; one opened from its link; both with their type's plug-in.
     */
    @Test
    void schemesListedCreatedAndOpened() {
        String out = list("plugin:eb_integration_baseinfo=" + DataIntegrationBaseInfoFormPlugin.class.getName(),
                "control:name=TextEdit", "node:exeschemetree=61", "item:btn_new", "view:eb_integration_baseinfo",
                "set:number=GL02", "set:name=Ledger2", "set:schemetype=\"4\"", "set:status=true", "click:btnok", "view:",
                "link:billlistap=0");
        assertTrue(out.contains("[tree] exeschemetree node 60 \"All\" (2 nodes)") && out.contains("[list] eb_integration 2 rows"), out);
        assertTrue(out.contains("[list] eb_integration 1 rows"), out);
        assertTrue(out.contains("[form] eb_integration MainNewTabPage ADDNEW params={baseInfo={\"number\":\"GL02\",\"name\":\"Ledger2\","
                + "\"integrationType\":\"INPUT\",\"schemeType\":\"GL\",\"status\":true}, executeSchemeId=61"), out);
        assertTrue(out.contains("[form] eb_integration MainNewTabPage EDIT pk=80"), out);
        for (FormView shown : Host.lastView().getShownViews().subList(1, 3)) {
            assertEquals(Collections.singletonList(IntegrationSchemeType.GL.getPlugin()), shown.getFormShowParameter().getCustPlugins());
        }
    }

    /** Execute: refused with no scheme selected; with one, the filter-edit form opens on it. */
    @Test
    void executeNeedsASelectedScheme() {
        String out = list("item:btn_execute", "row:billlistap=1", "item:btn_execute");
        assertTrue(out.contains("[tip] 请选择需要执行的方案。"), out);
        assertTrue(out.contains("[form] eb_integration_filteredit") && out.contains("schemeIds=[81]"), out);
    }

    /** No model for the user: a tip and no schemes; a scheme deleted since it was listed: a tip, no form. */
    @Test
    void noModelAndDeletedScheme() {
        String out = list();
        assertTrue(out.contains("[list] eb_integration 2 rows"), out);
        DeleteServiceHelper.delete("eb_integration", new Object[]{80L});
        HostLog.clear();
        ((ListView) Host.lastView()).fireHyperLinkClick("number", 0);
        assertEquals(Collections.singletonList("[tip] 当前方案不存在，可能已经被删除。"), HostLog.lines());
        EntityStore.clear();
        HostLog.clear();
        assertEquals(0, Host.run("list", "eb_integration", DataIntegrationListPlugin.class.getName(),
                "control:model=BasedataEdit:epm_model", "control:exeschemetree=TreeView"));
        String none = String.join("\n", HostLog.lines());
        assertTrue(none.contains("[tip] 请先选择体系。") && none.contains("[list] eb_integration 0 rows"), none);
    }

    /** The GL fields not yet used, the accounting dimensions spread out; the picked one returned; none picked: a tip. */
    @Test
    void fieldSelectReturnsPickedField() {
        String types = SerializationUtils.serializeToBase64(Arrays.asList(GlBizFieldType.ORG, GlBizFieldType.ACCOUNT, GlBizFieldType.DIMENSION));
        String used = SerializationUtils.serializeToBase64(new HashSet<>(Collections.singletonList("account")));
        assertEquals(0, Host.run("--data", DATA, "form", "eb_integration_fieldselect", DataIntegrationFieldSelectPlugin.class.getName(),
                "param:needShowFieldType=\"" + types + "\"", "param:selectedSourceFiled=\"" + used + "\"",
                "click:btnok", "row:entryentity=2", "click:btnok"));
        String out = String.join("\n", HostLog.lines());
        assertTrue(out.contains("[tip] 请选择一行数据。"), out);
        assertTrue(out.contains("[return] dimension:DEPT Department (91)") && out.contains("[close]"), out);
    }
}
