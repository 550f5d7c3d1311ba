package kd.epm.eb.formplugin.dataintegration.plugin.syssetting;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.business.dataintegration.entity.GlBizFieldType;
import kd.epm.eb.business.dataintegration.entity.syssetting.GlSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;

/**
 * 总账（eb_integration_glsys）的系统定义界面：业务字段（组织、科目、期间、核算维度）及其对象（科目表、期间类型、核算维度类型），
 * 组织为组织视图；辅助字段（ref 前缀）的同样三项
 */
public class IntegrationGlSysFormPlugin extends IntegrationSysFormBasePlugin {

    private static final String bizFieldKey = "bizfield";
    private static final String objKey = "globj";
    private static final String costViewKey = "costview";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addF7SelectListener(this, objKey, "ref" + objKey);
    }

    @Override
    void fillBackData(SysSettingInfo settingInfo) {
        GlSysSetting setting = (GlSysSetting) settingInfo;
        this.fillBack("", setting.getBizField(), setting.getGlObj(), setting.getCostView());
        if (setting.isUseRefField()) {
            this.fillBack("ref", setting.getRefBizField(), setting.getRefGlObj(), setting.getRefCostView());
        }
    }

    /** 业务字段、对象、组织视图依次回填（业务字段改变时清空后两者） */
    private void fillBack(String pre, Object... vals) {
        String[] keys = { bizFieldKey, objKey, costViewKey };
        for (int i = 0; i < keys.length; i++) {
            this.getModel().setValue(pre + keys[i], vals[i]);
        }
    }

    @Override
    SysSettingInfo selSettingInfo() {
        GlSysSetting setting = new GlSysSetting();
        Object[] vals = this.selectVal(false);
        setting.setBizField((String) vals[0]);
        setting.setGlObj((Long) vals[1]);
        setting.setCostView((Long) vals[2]);
        if (isUseAssistField()) {
            vals = this.selectVal(true);
            setting.setRefBizField((String) vals[0]);
            setting.setRefGlObj((Long) vals[1]);
            setting.setRefCostView((Long) vals[2]);
        }
        return setting;
    }

    /** 业务字段、对象 id、组织视图 id（组织取组织视图，其余取对象），未选时提示 */
    private Object[] selectVal(boolean isRef) {
        String pre = isRef ? "ref" : "";
        GlBizFieldType type = this.getBizFieldType(pre + bizFieldKey);
        if (type == null) {
            throw new KDBizException(this.noBizFieldTip(isRef));
        }
        boolean org = type == GlBizFieldType.ORG;
        Long id = (Long) this.getValue(pre + (org ? costViewKey : objKey), "id");
        if (id == null) {
            throw new KDBizException(ResManager.loadResFormat("请先选择%1%2", "IntegrationGlSysFormPlugin_2", "epm-eb-formplugin",
                    new Object[] { getPreSign(isRef), org ? ResManager.loadKDString("组织视图", "IntegrationGlSysFormPlugin_3", "epm-eb-formplugin", new Object[0])
                            : GlBizFieldType.getEntityTextByType(type) }));
        }
        return new Object[] { type.getFieldKey(), org ? null : id, org ? id : null };
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (name.endsWith(bizFieldKey)) {
            // 业务字段改变：换对象或组织视图，清空已选的对象与分录成员
            this.showObj(name);
            this.getModel().setValue(name.replace(bizFieldKey, objKey), null);
            this.getModel().setValue(name.replace(bizFieldKey, costViewKey), null);
            this.clearEntryMemberVal(isRef(name));
        } else if (name.endsWith(objKey) || name.endsWith(costViewKey)) {
            this.clearEntryMemberVal(isRef(name));
        }
    }

    @Override
    protected void initItemStatus() {
        super.initItemStatus();
        this.showObj(bizFieldKey);
    }

    /** 组织显示组织视图，其余显示对象 */
    private void showObj(String bizKey) {
        boolean org = this.getBizFieldType(bizKey) == GlBizFieldType.ORG;
        this.getView().setVisible(org, bizKey.replace(bizFieldKey, costViewKey));
        this.getView().setVisible(!org, bizKey.replace(bizFieldKey, objKey));
    }

    /** 对象按业务字段选：科目的科目表、期间的期间类型、核算维度的核算维度类型 */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String bizKey = e.getProperty().getName().replace(objKey, bizFieldKey);
        GlBizFieldType type = this.getBizFieldType(bizKey);
        if (type == null || type == GlBizFieldType.ORG) {
            e.setCancel(true);
            this.getView().showTipNotification(this.noBizFieldTip(isRef(bizKey)));
        } else {
            ((ListShowParameter) e.getFormShowParameter()).setBillFormId(type == GlBizFieldType.ACCOUNT ? "bd_accounttable"
                    : type == GlBizFieldType.PERIOD ? "bd_periodtype" : "bd_asstacttype");
        }
    }

    private GlBizFieldType getBizFieldType(String bizKey) {
        return GlBizFieldType.getTypeByFieldKey(String.valueOf(this.getValue(bizKey, null)));
    }

    private String noBizFieldTip(boolean isRef) {
        return ResManager.loadResFormat("请先选择%1业务字段", "IntegrationGlSysFormPlugin_1", "epm-eb-formplugin", new Object[] { getPreSign(isRef) });
    }

    @Override
    protected String getMainFieldKey() {
        return bizFieldKey;
    }
}
