/*
 * Holds the state of a member-mapping import/export: current form view, source and target
 * settings, integration direction and scheme type, stored through the getters and setters of
 * implementations. initConfig must run first, filling that state from the passed params and
 * decoding both settings. updateEntryConfig then reads the state to shape the column group: the
 * group titles, the mandatory state column, and which columns stay on the sheet. The direction
 * decides which scheme names each side: OUTPUT uses EB as the source and CUSTOM as the target; any
 * other direction uses the chosen scheme as the source and EB as the target.
 */
package kd.epm.eb.formplugin.dataintegration.plugin.syssetting.validate;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.ComboCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.business.dataintegration.entity.GlBizFieldType;
import kd.epm.eb.business.dataintegration.entity.syssetting.EasSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.GlSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.utils.StringUtils;

public interface MemberMapImpExpHandler {
    IFormView getCurrentFormView();

    SysSettingInfo getSourceSysSetting();

    SysSettingInfo getTargetSysSetting();

    DataIntegrationType getIntegrationType();

    IntegrationSchemeType getSchemeType();

    void setCurrentFormView(IFormView formView);

    void setSourceSysSetting(SysSettingInfo sourceSysSetting);

    void setTargetSysSetting(SysSettingInfo targetSysSetting);

    void setIntegrationType(DataIntegrationType integrationType);

    void setSchemeType(IntegrationSchemeType schemeType);

    default void updateEntryConfig(BillColGroup colConfig){
        // A null config is left untouched.
        if (colConfig != null){
            colConfig.setTitle(ResManager.loadKDString("维度成员映射", "MemberMapImpExpHandler_1", "epm-eb-formplugin", new Object[0]));
            // Only p1 of each pair, the group display name, is used below.
            Pair<String, Boolean> sourceGroupNameInfo = getIntegrationType() == DataIntegrationType.OUTPUT
                    ? EASDataIntegrationUtil.getFieldGroupInfoByScheme(IntegrationSchemeType.EB)
                    : EASDataIntegrationUtil.getFieldGroupInfoByScheme(getSchemeType());
            Pair<String, Boolean> targetGroupNameInfo = getIntegrationType() == DataIntegrationType.OUTPUT
                    ? EASDataIntegrationUtil.getFieldGroupInfoByScheme(IntegrationSchemeType.CUSTOM)
                    : EASDataIntegrationUtil.getFieldGroupInfoByScheme(IntegrationSchemeType.EB);
            SysSettingInfo sourceSysSetting = getSourceSysSetting();
            // The state column is made mandatory only if the config defines it.
            ExcelCol stateCol = (ExcelCol) colConfig.getBaseCols().get("state");
            if (stateCol != null){
                stateCol.setMustInput(true);
            }
            // 根据集成方案+是否同时存在辅助资料 动态设置字段名、视图列组明细
            if (sourceSysSetting != null){
                if (sourceSysSetting.isUseRefField()){
                    // 有关联辅助资料，变更列组名称
                    colConfig.getColGroupInfo().put("assistgroupap", ResManager.loadResFormat("辅助%1（源）", "MemberMapImpExpHandler_2", "epm-eb-formplugin", new Object[]{sourceGroupNameInfo.p1}));
                }else {
                    // 移除数据集中的明细
                    colConfig.getBaseCols().remove("assistname");
                    colConfig.getBaseCols().remove("assistnumber");
                }
            }
            // 动态调整源单字段
            if (!EASDataIntegrationUtil.showRangeCol(getIntegrationType(), getSchemeType())){
                // The scope column stays only when showRangeCol allows it for this direction and
                // scheme.
                colConfig.getBaseCols().remove("scope");
            }
            // Both id columns are always removed from the sheet; on import, the GL validator sets
            // them on the row objects instead.
            colConfig.getBaseCols().remove("sourceid");
            colConfig.getBaseCols().remove("assistid");
            // 外部集成系统的业务字段，不需要
            if (!EASDataIntegrationUtil.showBizFieldCol(sourceSysSetting)){
                colConfig.getBaseCols().remove("bizfieldcol");
            }else if (sourceSysSetting instanceof EasSysSetting){
                // 源对象字段是动态变化的
                ComboCol bizFieldCol = (ComboCol) colConfig.getBaseCols().get("bizfieldcol");
                if (bizFieldCol != null){
                    DynamicObject newSourceObj = BusinessDataServiceHelper.loadSingle(((EasSysSetting) sourceSysSetting).getObj(), "isc_metadata_schema");
                    List<ComboItem> itemList = EASDataIntegrationUtil.buildCombListOfSourceObj(newSourceObj,null);
                    bizFieldCol.setComboItem(itemList);
                }
            }

            // Creating-org columns are used only by the GL validator. Any other source setting, or
            // none, drops all four.
            if (!(sourceSysSetting instanceof GlSysSetting)){
                // 移除科目的创建组织
                colConfig.getBaseCols().remove("acctorgname");
                colConfig.getBaseCols().remove("acctorgnumber");
                colConfig.getBaseCols().remove("refacctorgname");
                colConfig.getBaseCols().remove("refacctorgnumber");
            }else {
                // 根据选择科目类型才显示
                if (!GlBizFieldType.ACCOUNT.getFieldKey().equals(((GlSysSetting) sourceSysSetting).getBizField())){
                    colConfig.getBaseCols().remove("acctorgname");
                    colConfig.getBaseCols().remove("acctorgnumber");
                }

                // The ref pair depends only on the ref business field; isUseRefField is not
                // consulted here.
                if (!GlBizFieldType.ACCOUNT.getFieldKey().equals(((GlSysSetting) sourceSysSetting).getRefBizField())){
                    colConfig.getBaseCols().remove("refacctorgname");
                    colConfig.getBaseCols().remove("refacctorgnumber");
                }
            }

            // Group titles are set even if their columns were removed above.
            colConfig.getColGroupInfo().put("acctorggroupap", ResManager.loadKDString("科目创建组织（源）", "MemberMapImpExpHandler_5", "epm-eb-formplugin", new Object[0]));
            colConfig.getColGroupInfo().put("refacctorggroupap", ResManager.loadKDString("辅助科目创建组织（源）", "MemberMapImpExpHandler_6", "epm-eb-formplugin", new Object[0]));

            colConfig.getColGroupInfo().put("sourcegroupap", ResManager.loadResFormat("%1（源）", "MemberMapImpExpHandler_3", "epm-eb-formplugin", new Object[]{sourceGroupNameInfo.p1}));
            colConfig.getColGroupInfo().put("targetgroupap", ResManager.loadResFormat("%1（目标）", "MemberMapImpExpHandler_4", "epm-eb-formplugin", new Object[]{targetGroupNameInfo.p1}));
        }
    }

    /**
     * Reads the string params sourceSysSetting, targetSysSetting, type and scheme. INPUT decodes
     * the source with the chosen scheme and the target as EB. Any other direction decodes the
     * source as EB and the target as CUSTOM, matching the naming in updateEntryConfig.
     */
    default void initConfig(IFormView formView, Map<String,Object> params){
        setCurrentFormView(formView);
        String sourceStr = (String) params.get("sourceSysSetting");
        String targetStr = (String) params.get("targetSysSetting");

        // 集成方向
        DataIntegrationType type = DataIntegrationType.getTypeByVal((String) params.get("type"));
        setIntegrationType(type);

        // 集成方案类型
        IntegrationSchemeType scheme = IntegrationSchemeType.getTypeByVal((String) params.get("scheme"));
        setSchemeType(scheme);

        // An empty setting string skips the setter, so any value stored earlier is kept.
        if (StringUtils.isNotEmpty(sourceStr)){
            setSourceSysSetting(EASDataIntegrationUtil.desSysSetting(sourceStr,type == DataIntegrationType.INPUT ? scheme : IntegrationSchemeType.EB));
        }
        if (StringUtils.isNotEmpty(targetStr)){
            setTargetSysSetting(EASDataIntegrationUtil.desSysSetting(targetStr,type == DataIntegrationType.INPUT ? IntegrationSchemeType.EB : IntegrationSchemeType.CUSTOM));
        }
    }
}
