package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.epm.eb.business.dataintegration.entity.syssetting.EbSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.PCPage.ParentPageHandler;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.SysSettingSelEvent;
import kd.epm.eb.formplugin.billimpexp.star.EntryExportStart;
import kd.epm.eb.formplugin.billimpexp.star.EntryImportStart;
import kd.epm.eb.formplugin.dataintegration.plugin.syssetting.MemberMapExportHandler;
import kd.epm.eb.formplugin.dataintegration.plugin.syssetting.MemberMapImportHandler;

/**
 * 维度成员映射（eb_integration_membermap）页面：两端系统的设置子页面（eb_integration_{eb,eas,bcm,gl}sys）按集成方向（type）与
 * 方案类型（schemetype）载入容器（源 sourceflex、目标 targetflex；输入为方案的源系统到 EB，输出为 EB 到外部系统）；确定时向子页面要其设置
 * （SysSettingSelEvent）记入 sourcesetting、targetsetting，EB 一端的维度为映射的维度（dimension），然后保存；映射分录（entryentity）
 * 按两端的设置经 EntryExportStart 引出、经引入页面（eb_billimport）以 EntryImportStart 引入，用成员映射的引出、引入插件
 */
public class DataIntegrationMemberMapPlugin extends AbstractFormPlugin implements ParentPageHandler {

    private static final String ENTRY = "entryentity";
    private static final String SOURCE_FLEX = "sourceflex";
    private static final String TARGET_FLEX = "targetflex";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btnimport", "btnexport");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("model", this.getModelId());
        this.getModel().setValue("type", this.getCustomFormParam("type"));
        this.getModel().setValue("schemetype", this.getCustomFormParam("schemeType"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean output = this.isOutput();
        this.loadSysForm(SOURCE_FLEX, output ? IntegrationSchemeType.EB
                : IntegrationSchemeType.getTypeByVal((String) this.getModel().getValue("schemetype")), "sourcesetting");
        this.loadSysForm(TARGET_FLEX, output ? IntegrationSchemeType.CUSTOM : IntegrationSchemeType.EB, "targetsetting");
    }

    private void loadSysForm(String flex, IntegrationSchemeType type, String settingKey) {
        String sys = type == IntegrationSchemeType.CUSTOM ? "eas" : type.name().toLowerCase(Locale.ROOT);
        this.loadChildForm("eb_integration_" + sys + "sys", flex, parameter -> {
            parameter.setCustomParam("ModelId", String.valueOf(this.getModelId()));
            parameter.setCustomParam("isSourceSystem", String.valueOf(SOURCE_FLEX.equals(flex)));
            parameter.setCustomParam("SchemeType", type.getVal());
            parameter.setCustomParam("SystemSetting", this.getModel().getValue(settingKey));
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            SysSettingInfo source = this.selSetting(SOURCE_FLEX);
            SysSettingInfo target = this.selSetting(TARGET_FLEX);
            this.getModel().setValue("sourcesetting", toJson(source));
            this.getModel().setValue("targetsetting", toJson(target));
            SysSettingInfo ebSetting = this.isOutput() ? source : target;
            this.getModel().setValue("dimension", ebSetting instanceof EbSysSetting ? ((EbSysSetting) ebSetting).getDim() : null);
            this.getView().invokeOperation("save");
        } else if ("btnexport".equals(key)) {
            new EntryExportStart(ENTRY).exportData(this.getView(), this.getImpExpParams(MemberMapExportHandler.class.getName()));
        } else if ("btnimport".equals(key)) {
            Map<String, Object> params = this.getImpExpParams(MemberMapImportHandler.class.getName());
            params.put("IMPSTARTCLASSNAME", EntryImportStart.class.getName());
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("eb_billimport");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("IMPENTITYKEY", ENTRY);
            showParameter.setCustomParam("IMPPARAMSKEY", params);
            this.getView().showForm(showParameter);
        }
    }

    /** 引入引出的参数：两端系统当前的设置、集成方向、方案类型、体系，及所用的插件 */
    private Map<String, Object> getImpExpParams(String handlerClassName) {
        Map<String, Object> params = new HashMap<>(8);
        params.put("sourceSysSetting", toJson(this.selSetting(SOURCE_FLEX)));
        params.put("targetSysSetting", toJson(this.selSetting(TARGET_FLEX)));
        params.put("type", this.getModel().getValue("type"));
        params.put("scheme", this.getModel().getValue("schemetype"));
        params.put("model", this.getModelId());
        params.put("IMPORTHANDLERCLASSNAME", handlerClassName);
        return params;
    }

    /** 向容器中的设置子页面要其设置 */
    private SysSettingInfo selSetting(String flex) {
        SysSettingSelEvent event = new SysSettingSelEvent();
        event.setTargetContainerKey(flex);
        this.callChildes(event);
        return event.getResult();
    }

    private static String toJson(SysSettingInfo settingInfo) {
        return settingInfo == null ? null : SerializationUtils.toJsonString(settingInfo);
    }

    private boolean isOutput() {
        return DataIntegrationType.OUTPUT.getVal().equals(this.getModel().getValue("type"));
    }
}
