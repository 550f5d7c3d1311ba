package kd.epm.eb.formplugin.controlParamsSetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.es.stub.EsServer;
import kd.epm.shrek.stub.ShrekServer;

class EbParamSettingPluginTest {

    private static final String P = "kd.epm.eb.formplugin.controlParamsSetting.";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        DB.execute(BgBaseConstant.epm, "delete from t_eb_param_setting");
    }

    private static List<String> run(String data, String form, String plugin, String... steps) {
        List<String> args = new ArrayList<>(Arrays.asList("--data", "src/test/resources/settings/params.json"));
        if (data != null) {
            args.addAll(Arrays.asList("--data", data));
        }
        args.addAll(Arrays.asList("form", form, P + plugin, "plugin:eb_examine_param=" + P + "ExamineParamShowPlugin",
                "plugin:epm_cube_param=" + P + "ShrekParamPlugin", "plugin:eb_rule_param=" + P + "RuleParamShowPlugin",
                "control:userid=BasedataEdit:bos_user", "control:model=BasedataEdit:epm_model",
                "control:treeviewap=TreeView", "control:storelevel=ComboEdit"));
        args.addAll(Arrays.asList(steps));
        assertEquals(0, Host.run(args.toArray(new String[0])));
        return HostLog.lines();
    }

    @Test
    void savedParametersShowWhenTheNodeIsOpenedAgain() {
        List<String> lines = run(null, "eb_paramsetting", "EbParamSettingPlugin", "node:treeviewap=5",
                "view:eb_examine_param", "set:onlyself=false", "view:", "item:btn_save", "node:treeviewap=6", "node:treeviewap=5");
        assertTrue(lines.contains("[success] 保存成功"), lines.toString());
        List<String> reopened = lines.subList(lines.lastIndexOf("[step] node:treeviewap=5"), lines.size());
        assertTrue(reopened.contains("[value] onlyself = false"), reopened.toString());
        assertTrue(reopened.contains("[value] examine_prop_relation = intersection"), reopened.toString());
    }

    @Test
    void cubeParametersAreWrittenToTheModelsCube() {
        ShrekServer.get().createCube("M03", "DS01");
        List<String> lines = run(null, "eb_paramsetting", "EbParamSettingPlugin", "node:treeviewap=7",
                "view:epm_cube_param", "set:model=3", "set:storelevel=1,2", "view:", "item:btn_save");
        assertTrue(lines.contains("[combo] storelevel items [1=1级, 2=2级]"), lines.toString());
        assertTrue(lines.contains("[success] 保存成功"), lines.toString());
        assertEquals("1,2", ShrekServer.get().getCube("M03", "DS01").getMetadata("storelevel"));
    }

    @Test
    void turningTheDataAuditOnPreparesTheModelsAuditIndex() {
        List<String> lines = run(null, "eb_paramsetting", "EbParamSettingPlugin", "node:treeviewap=6",
                "view:eb_rule_param", "set:olapdataauditlog=true", "view:", "item:btn_save");
        assertEquals("[success] 保存成功", lines.get(lines.size() - 1));
        assertTrue(EsServer.get().existsIndex("eb_olapdataaudit_m03"));
    }

    @Test
    void logParametersAreSavedForTheirNode() {
        List<String> lines = run(null, "eb_logparamsetting", "LogParamSettingPlugin", "node:treeviewap=1001",
                "view:eb_datalog_param", "set:model=@epm_model:3", "set:keepdays=30", "view:", "item:btn_save");
        assertTrue(lines.contains("[form] eb_datalog_param InContainer params={nodeid=1001}"), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[sql] insert into t_eb_param_setting") && l.contains("\"keepdays\":30")));
        assertEquals("[success] 保存成功", lines.get(lines.size() - 1));
    }

    /** The data-log page's model is required (mustinput:): saved empty, the plug-in names it and saves nothing. */
    @Test
    void logParametersWithoutTheRequiredModelAreRefused() {
        List<String> lines = run(null, "eb_logparamsetting", "LogParamSettingPlugin", "mustinput:model", "node:treeviewap=1001",
                "view:eb_datalog_param", "set:keepdays=30", "view:", "item:btn_save");
        assertEquals("[tip] 请按要求填写“model”。", lines.get(lines.size() - 1));
        assertTrue(lines.stream().noneMatch(l -> l.startsWith("[sql] insert into t_eb_param_setting")), lines.toString());
    }

    @Test
    void refusedOrUnsavedChangesAreNotSaved() {
        List<String> lines = run("src/test/resources/settings/params-zero.json", "eb_paramsetting", "EbParamSettingPlugin",
                "node:treeviewap=5", "item:btn_save", "view:eb_examine_param", "set:onlyself=false", "view:",
                "node:treeviewap=6", "confirm:treeClick_confirm=No");
        assertTrue(lines.contains("[tip] 分页大小需大于0。"), lines.toString());
        assertTrue(lines.contains("[confirm] 检测到您有更改内容，是否保存修改？若不保存，将丢失这些更改？ [YesNoCancel] callback=treeClick_confirm"));
        assertEquals("[enable] btn_save,btn_refresh = true", lines.get(lines.size() - 1));
        assertTrue(lines.contains("[form] eb_rule_param InContainer params={nodeid=6}"));
        assertTrue(lines.stream().noneMatch(l -> l.startsWith("[sql] update t_eb_param_setting")), lines.toString());
    }

    /** Answering Yes on a node switch with changes its checks refuse keeps the node and the changes. */
    @Test
    void refusedChangesKeepTheNodeOnSwitch() {
        List<String> lines = run("src/test/resources/settings/params-zero.json", "eb_paramsetting", "EbParamSettingPlugin",
                "node:treeviewap=5", "view:eb_examine_param", "set:onlyself=false", "view:",
                "node:treeviewap=6", "confirm:treeClick_confirm=Yes");
        assertTrue(lines.contains("[tip] 分页大小需大于0。"), lines.toString());
        assertTrue(lines.stream().noneMatch(l -> l.startsWith("[form] eb_rule_param")), lines.toString());
    }

    @Test
    void turningPeriodUserDefineOffIsRefusedWhilePeriodsAreSet() {
        List<String> lines = run(null, "eb_paramsetting", "EbParamSettingPlugin", "node:treeviewap=8", "view:eb_f7_param",
                "set:model=@epm_model:3", "set:perioduserdefine=false", "set:periodentry[0].period=P01", "view:", "item:btn_save");
        assertEquals("[tip] 关闭按期间用户自定义前，请先清空期间的自定义设置。", lines.get(lines.size() - 1));
    }
}
