package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.field.ComboEdit;
import kd.epm.eb.business.dataintegration.entity.EntryFieldType;
import kd.epm.eb.business.dataintegration.entity.syssetting.EbSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.pojo.MemberMapF7ValPojo;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.PCPage.ParentPageHandler;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.CellClickEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.EmptyRowEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.EntryExpEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.EntryNewRowEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.F7ClickCallBackEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.GetBizFieldKeysEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.MulBizFieldBoxChangeEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.RefBizFieldBoxChangeEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.SysSettingChangeEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.SysSettingSelEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.UpBizFieldListEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.UpBizFieldValEvent;
import kd.epm.eb.formplugin.billimpexp.star.EntryExportStart;
import kd.epm.eb.formplugin.billimpexp.star.EntryImportStart;
import kd.epm.eb.formplugin.dataintegration.plugin.syssetting.MemberMapExportHandler;
import kd.epm.eb.formplugin.dataintegration.plugin.syssetting.MemberMapImportHandler;

/**
 * 维度成员映射（eb_integration_membermap）页面：两端系统的设置子页面（eb_integration_{eb,eas,bcm,gl}sys）按集成方向（type）与
 * 方案类型（schemetype）载入容器（源 sourceflex、目标 targetflex；输入为方案的源系统到 EB，输出为 EB 到外部系统）；确定时向子页面要其设置
 * （SysSettingSelEvent）记入 sourcesetting、targetsetting，EB 一端的维度为映射的维度（dimension），然后保存；映射分录（entryentity）
 * 按两端的设置经 EntryExportStart 引出、经引入页面（eb_billimport）以 EntryImportStart 引入，用成员映射的引出、引入插件。
 * 分录单元格点击、新增行、清空行时通知该列所属一端的子页面，按子页面的回调改写分录的成员、业务字段列及列的显隐
 */
public class DataIntegrationMemberMapPlugin extends AbstractFormPlugin implements ParentPageHandler, CellClickListener {

    private static final String ENTRY = "entryentity";
    private static final String SOURCE_FLEX = "sourceflex";
    private static final String TARGET_FLEX = "targetflex";
    private static final String BIZ_FIELD_COL = "bizfieldcol";
    private static final String[] ASSIST_COLS = {"assistnumber", "assistname"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btnimport", "btnexport");
        this.<EntryGrid>getControl(ENTRY).addCellClickListener(this);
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
        EntryExpEvent expEvent = new EntryExpEvent();
        this.callChildes(expEvent);
        this.getView().setVisible(expEvent.isShowBizFieldCol(), BIZ_FIELD_COL);
        this.getView().setVisible(expEvent.isShowRangeCol(), "scope");
        this.getView().setVisible(expEvent.isShowRefField(), ASSIST_COLS);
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

    /** 单元格点击：源、辅助列通知源系统的子页面，目标列通知目标系统的子页面（打开成员 F7） */
    @Override
    public void cellClick(kd.bos.form.control.events.CellClickEvent evt) {
        String fieldKey = evt.getFieldKey() == null ? "" : evt.getFieldKey();
        for (EntryFieldType type : EntryFieldType.values()) {
            String side = type.name().toLowerCase(Locale.ROOT);
            if (fieldKey.startsWith(side)) {
                CellClickEvent event = new CellClickEvent(evt.getRow(), side + "number", type == EntryFieldType.ASSIST);
                event.setCurrentNumbVal((String) this.getModel().getValue(side + "number", evt.getRow()));
                event.setTargetContainerKey(type == EntryFieldType.TARGET ? TARGET_FLEX : SOURCE_FLEX);
                this.callChildes(event);
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        for (RowDataEntity row : e.getRowDataEntities()) {
            this.callChildes(new EntryNewRowEvent(row.getRowIndex()));
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        if (this.getModel().getEntryRowCount(ENTRY) == 0) {
            this.callChildes(new EmptyRowEvent());
        }
    }

    /** 子页面的回调：设置改变清空该端的成员，F7 选回的成员写入点击的行，业务字段（列表、值、已用的值）与业务字段列、辅助列的显隐 */
    @Override
    public void onCall(PCPageEvent event) {
        if (event instanceof SysSettingChangeEvent) {
            String side = ((SysSettingChangeEvent) event).getFieldType().name().toLowerCase(Locale.ROOT);
            for (int row = 0; row < this.getModel().getEntryRowCount(ENTRY); row++) {
                this.setMember(side, new MemberMapF7ValPojo(), row);
            }
        } else if (event instanceof F7ClickCallBackEvent) {
            F7ClickCallBackEvent f7Event = (F7ClickCallBackEvent) event;
            this.setMember(f7Event.getColKey().replaceFirst("number$", ""), f7Event.getF7Val(),
                    this.getModel().getEntryCurrentRowIndex(ENTRY));
        } else if (event instanceof GetBizFieldKeysEvent) {
            for (DynamicObject row : this.getModel().getEntryEntity(ENTRY)) {
                String bizField = row.getString(BIZ_FIELD_COL);
                if (notEmpty(bizField)) {
                    ((GetBizFieldKeysEvent) event).getBizFieldKeys().add(bizField);
                }
            }
        } else if (event instanceof UpBizFieldValEvent) {
            UpBizFieldValEvent valEvent = (UpBizFieldValEvent) event;
            for (int row = 0; row < this.getModel().getEntryRowCount(ENTRY); row++) {
                if (valEvent.getRowIndex() < 0 || valEvent.getRowIndex() == row) {
                    this.getModel().setValue(BIZ_FIELD_COL, valEvent.getFieldVal(), row);
                }
            }
        } else if (event instanceof UpBizFieldListEvent) {
            this.<ComboEdit>getControl(BIZ_FIELD_COL).setComboItems(((UpBizFieldListEvent) event).getFieldList());
        } else if (event instanceof MulBizFieldBoxChangeEvent) {
            this.getView().setVisible(((MulBizFieldBoxChangeEvent) event).isOpen(), BIZ_FIELD_COL);
        } else if (event instanceof RefBizFieldBoxChangeEvent) {
            this.getView().setVisible(((RefBizFieldBoxChangeEvent) event).isOpen(), ASSIST_COLS);
        }
    }

    /** 分录一行一端（source、target、assist）的成员：编码、名称，源与辅助端还有 id */
    private void setMember(String side, MemberMapF7ValPojo member, int row) {
        this.getModel().setValue(side + "number", member.getNumber(), row);
        this.getModel().setValue(side + "name", member.getName(), row);
        if (!"target".equals(side)) {
            this.getModel().setValue(side + "id", member.getId(), row);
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
