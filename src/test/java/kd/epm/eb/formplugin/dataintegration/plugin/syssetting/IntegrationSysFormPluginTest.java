package kd.epm.eb.formplugin.dataintegration.plugin.syssetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.business.dataintegration.entity.syssetting.BcmSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.EasSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.EbSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.PCPage.ChildPageHandler;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.CellClickEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.SysSettingSelEvent;

class IntegrationSysFormPluginTest {

    private static final String EB = "form eb_integration_ebsys " + IntegrationEbSysFormPlugin.class.getName()
            + " control:ebdim=BasedataEdit:epm_dimension control:ebdimview=BasedataEdit:eb_dimensionview"
            + " control:ebdataset=BasedataEdit:eb_dataset control:refebdim=BasedataEdit:epm_dimension"
            + " control:refebdimview=BasedataEdit:eb_dimensionview control:refebdataset=BasedataEdit:eb_dataset param:SchemeType=\"2\"";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    /**
     * EB as the source: dimension, view and an assist Account dimension with its dataset saved, and shown again on
     * reopening; a map's cell then picks its member from that dimension's view.
     */
    @Test
    void ebSettingSavedAndFilledBack() {
        assertEquals(0, run(EB, "set:ebdim=@epm_dimension:5", "set:ebdimview=@eb_dimensionview:50",
                "set:useassistfield=true", "set:refebdim=@epm_dimension:6", "set:refebdataset=@eb_dataset:60"));
        EbSysSetting setting = (EbSysSetting) save();
        assertEquals("5 50 6 Account 60 true", setting.getDim() + " " + setting.getView() + " " + setting.getRefDim() + " "
                + setting.getRefDimNumb() + " " + setting.getRefDataset() + " " + setting.isUseRefField());
        HostLog.clear();
        assertEquals(0, run(EB, "param:SystemSetting=" + JSON.toJSONString(SerializationUtils.toJsonString(setting))));
        assertTrue(HostLog.lines().containsAll(Arrays.asList("[value] ebdimview = eb_dimensionview(50)",
                "[value] refebdataset = eb_dataset(60)", "[visible] refebdataset = true")), HostLog.lines().toString());
        call(new CellClickEvent(0, "sourcenumber", false));
        assertTrue(HostLog.lines().stream().anyMatch(line -> line.startsWith("[form] eb_singlememberf7 \"Entity\"")
                && line.contains("viewId=50") && line.endsWith("callback=memberSelect_sourcenumber")), HostLog.lines().toString());
    }

    /** What the EB form refuses, to save or to pick a map's member: no dimension, then an Account dimension without its dataset. */
    @Test
    void ebSettingWithoutDimensionOrDatasetIsRefused() {
        run(EB);
        assertEquals("请先选择源维度", assertThrows(KDBizException.class, IntegrationSysFormPluginTest::save).getMessage());
        call(new CellClickEvent(0, "sourcenumber", false));
        assertTrue(HostLog.lines().contains("[tip] 请先选择源维度"), HostLog.lines().toString());
        run(EB, "set:ebdim=@epm_dimension:6");
        assertEquals("请先选择科目数据集", assertThrows(KDBizException.class, IntegrationSysFormPluginTest::save).getMessage());
        call(new CellClickEvent(0, "sourcenumber", false));
        assertTrue(HostLog.lines().contains("[tip] 请先选择科目数据集"), HostLog.lines().toString());
    }

    /** EAS as the source: the object's fields are offered; an assist field equal to the business field is refused. */
    @Test
    void easSettingOffersTheObjectsFields() {
        assertEquals(0, run("form eb_integration_eassys " + IntegrationEasSysFormPlugin.class.getName()
                        + " control:obj=BasedataEdit:isc_metadata_schema control:usemultbizfield=CheckBoxEdit"
                        + " control:bizfield=ComboEdit control:refbizfield=ComboEdit",
                "set:obj=@isc_metadata_schema:70", "set:bizfield=FAccount", "set:useassistfield=true",
                "set:refbizfield=FAccount", "set:refbizfield=FCostCenter"));
        assertTrue(HostLog.lines().containsAll(Arrays.asList("[combo] bizfield items [FAccount=Account, FCostCenter=Cost center]",
                "[tip] 辅助业务字段不可与业务字段的值相同")), HostLog.lines().toString());
        EasSysSetting setting = (EasSysSetting) save();
        assertEquals("70 FAccount FCostCenter", setting.getObj() + " " + setting.getBizField() + " " + setting.getRefBizField());
    }

    /** BCM as the source: its models come from BCM; a Year dimension brings the Period dimension in as the assist one. */
    @Test
    void bcmYearDimensionBringsInPeriod() {
        assertEquals(0, run("form eb_integration_bcmsys " + IntegrationBcmSysFormPlugin.class.getName()
                        + " control:bcmmodel=BasedataEdit:bcm_model control:bcmdim=BasedataEdit:bcm_dimension"
                        + " control:bcmview=BasedataEdit:bcm_cslscheme control:refbcmdim=BasedataEdit:bcm_dimension"
                        + " control:refbcmview=BasedataEdit:bcm_cslscheme",
                "f7:bcmmodel", "set:bcmmodel=@bcm_model:100", "set:bcmdim=@bcm_dimension:102"));
        assertTrue(HostLog.lines().contains("[enable] useassistfield,refbcmdim = false"), HostLog.lines().toString());
        BcmSysSetting setting = (BcmSysSetting) save();
        assertEquals("100 102 103 Period", setting.getModel() + " " + setting.getDim() + " " + setting.getRefDim() + " " + setting.getRefDimNum());
    }

    /** GL as the source: an org is picked by its view, the others by their object, whose F7 lists the business field's kind. */
    @Test
    void glSettingAsksForWhatItsBizFieldNeeds() {
        String gl = "form eb_integration_glsys " + IntegrationGlSysFormPlugin.class.getName() + " control:globj=BasedataEdit:bd_accounttable";
        run(gl);
        assertEquals("请先选择源业务字段", assertThrows(KDBizException.class, IntegrationSysFormPluginTest::save).getMessage());
        run(gl, "set:bizfield=org");
        assertEquals("请先选择源组织视图", assertThrows(KDBizException.class, IntegrationSysFormPluginTest::save).getMessage());
        run(gl, "set:bizfield=period", "f7:globj");
        assertTrue(HostLog.lines().stream().anyMatch(line -> line.startsWith("[form] bos_listf7") && line.contains("list=bd_periodtype")),
                HostLog.lines().toString());
    }

    /** Opens a source-system settings form of model 1 on the test data, then plays the steps. */
    private static int run(String form, String... steps) {
        List<String> args = new ArrayList<>(Arrays.asList("--data", MemberMapImportHandlerTest.DATA));
        args.addAll(Arrays.asList(form.split(" ")));
        args.addAll(Arrays.asList("param:ModelId=\"1\"", "param:isSourceSystem=\"true\"", "control:useassistfield=CheckBoxEdit"));
        args.addAll(Arrays.asList(steps));
        return Host.run(args.toArray(new String[0]));
    }

    /** The parent page's "done": it asks the settings form for its setting. */
    private static SysSettingInfo save() {
        return call(new SysSettingSelEvent()).getResult();
    }

    /** An event of the parent page (the scheme's member maps) given to the settings form, as the parent page calls its child. */
    private static <E extends PCPageEvent> E call(E event) {
        ((ChildPageHandler) Host.lastView().getService(FormViewPluginProxy.class).getPlugIns().get(0)).onCall(event);
        return event;
    }
}
