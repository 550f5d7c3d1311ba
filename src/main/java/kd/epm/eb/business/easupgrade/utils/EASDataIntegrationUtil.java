package kd.epm.eb.business.easupgrade.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.business.dataintegration.entity.syssetting.BcmSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.EasSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.EbSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.GlSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

/**
 * 数据集成（含 EAS 升级的集成方案）的公共处理
 */
public class EASDataIntegrationUtil {

    /** 显示执行范围（各维度的成员范围文本） */
    public static void showExecuteRangeInfo(String scopeString, IFormView view) {
        view.showMessage(ResManager.loadKDString("执行范围", "EASDataIntegrationUtil_0", "epm-eb-business"), scopeString, MessageTypes.Default);
    }

    // ---- 系统设置与成员映射（源/目标系统的设置、映射分录的列） ----

    /** 按系统类型把系统设置的 JSON 还原为对应的设置；空串或未知类型为 null */
    public static SysSettingInfo desSysSetting(String settingJson, IntegrationSchemeType schemeType) {
        if (settingJson == null || settingJson.isEmpty() || schemeType == null) {
            return null;
        }
        switch (schemeType) {
            case EB:
                return SerializationUtils.fromJsonString(settingJson, EbSysSetting.class);
            case BCM:
                return SerializationUtils.fromJsonString(settingJson, BcmSysSetting.class);
            case GL:
                return SerializationUtils.fromJsonString(settingJson, GlSysSetting.class);
            default:
                return SerializationUtils.fromJsonString(settingJson, EasSysSetting.class);
        }
    }

    /**
     * 集成对象（isc_metadata_schema）的字段作为下拉选项：值为字段编码，标题为字段名称（对象的分录 entryentity 中各行的
     * number、name）；excludeFields 中的字段不列出
     */
    public static List<ComboItem> buildCombListOfSourceObj(DynamicObject sourceObj, Set<String> excludeFields) {
        List<ComboItem> items = new ArrayList<>(16);
        if (sourceObj != null) {
            for (DynamicObject field : sourceObj.getDynamicObjectCollection("entryentity")) {
                String number = field.getString("number");
                if (excludeFields == null || !excludeFields.contains(number)) {
                    items.add(new ComboItem(new LocaleString(field.getString("name")), number));
                }
            }
        }
        return items;
    }

    /** 映射分录中一个系统的列组名称，及其成员是否从 F7 选取（否则为直接填写的字段值） */
    public static Pair<String, Boolean> getFieldGroupInfoByScheme(IntegrationSchemeType schemeType) {
        switch (schemeType) {
            case EB:
                return new Pair<>(ResManager.loadKDString("维度成员", "EASDataIntegrationUtil_1", "epm-eb-business"), true);
            case BCM:
                return new Pair<>(ResManager.loadKDString("合并维度成员", "EASDataIntegrationUtil_2", "epm-eb-business"), true);
            case GL:
                return new Pair<>(ResManager.loadKDString("总账成员", "EASDataIntegrationUtil_3", "epm-eb-business"), true);
            default:
                return new Pair<>(ResManager.loadKDString("业务字段值", "EASDataIntegrationUtil_4", "epm-eb-business"), false);
        }
    }

    /** 映射分录是否有业务字段列：源系统按行映射多个业务字段时 */
    public static boolean showBizFieldCol(SysSettingInfo sourceSetting) {
        return sourceSetting instanceof EasSysSetting && sourceSetting.isUseMulBizField();
    }

    /** 映射分录是否有范围列：从合并报表（BCM）输入时 */
    public static boolean showRangeCol(DataIntegrationType integrationType, IntegrationSchemeType schemeType) {
        return integrationType == DataIntegrationType.INPUT && schemeType == IntegrationSchemeType.BCM;
    }
}
