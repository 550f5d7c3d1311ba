/*
 * Exports member-mapping settings for ordinary integration schemes. It keeps the current form
 * view, the source and target system settings, the integration type and the scheme type in plain
 * fields exposed through the accessors required by MemberMapImpExpHandler. init hands the view and
 * parameters to initConfig, and addBillColsInfo hands the export column group to
 * updateEntryConfig, both declared outside this class.
 */
package kd.epm.eb.formplugin.dataintegration.plugin.syssetting;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillExportHandler;
import kd.epm.eb.formplugin.dataintegration.plugin.syssetting.validate.MemberMapImpExpHandler;

public class MemberMapExportHandler extends AbstractBillExportHandler implements MemberMapImpExpHandler {

    //普通方案的映射设置导出
    private IFormView currentFormView;
    /**
     * Stays null until set through its setter or by initConfig; the getters return whatever was
     * stored last.
     */
    private SysSettingInfo sourceSysSetting;
    private SysSettingInfo targetSysSetting;
    private DataIntegrationType integrationType;
    private IntegrationSchemeType schemeType;



    /**
     * 根据需要，对映射配置中的成员信息配置进行预设
     *  与导出模板的配置保持一致
     *     比如名称列
     *        系统定义的源成员及目标成员，为单据字段的名称
     *        当导入时，均为对应F7隐藏状态存储字段 的 值(源/目标实体均有三种状态类型的值)
     * @param colConfig
     */
    @Override
    public void addBillColsInfo(BillColGroup colConfig) {
        // The column group is passed through unchanged to updateEntryConfig, which adjusts the
        // export columns to match the import template.
        this.updateEntryConfig(colConfig);
    }

    /**
     * 必须子类重写，
     * 如果自行从界面中拿值则必须重写本方法，随意自行
     * 如果需要从pageCache 中的工具方法中拿对应值，仍需重写本方法
     * @param formView
     * @param params
     */
    @Override
    public void init(IFormView formView, Map<String, Object> params,String entityKey) {
        // entityKey is not used; only the view and parameters reach initConfig.
        initConfig(formView,params);
    }

    @Override
    public IFormView getCurrentFormView() {
        return currentFormView;
    }

    @Override
    public SysSettingInfo getSourceSysSetting() {
        return sourceSysSetting;
    }

    @Override
    public SysSettingInfo getTargetSysSetting() {
        return targetSysSetting;
    }

    @Override
    public DataIntegrationType getIntegrationType() {
        return integrationType;
    }

    @Override
    public IntegrationSchemeType getSchemeType() {
        return schemeType;
    }

    @Override
    public void setCurrentFormView(IFormView formView) {
        this.currentFormView = formView;
    }

    @Override
    public void setSourceSysSetting(SysSettingInfo sourceSysSetting) {
        this.sourceSysSetting = sourceSysSetting;
    }

    @Override
    public void setTargetSysSetting(SysSettingInfo targetSysSetting) {
        this.targetSysSetting = targetSysSetting;
    }

    @Override
    public void setIntegrationType(DataIntegrationType integrationType) {
        this.integrationType = integrationType;
    }

    @Override
    public void setSchemeType(IntegrationSchemeType schemeType) {
        this.schemeType = schemeType;
    }
}
