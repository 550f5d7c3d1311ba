package kd.epm.eb.common.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;

public class CommonUtils {

    /** Whether the model is a budget modelling (BGMD) one. */
    public static boolean isBgmdModel(Long modelId) {
        return ModelServiceHelper.isBGMDModel(modelId);
    }

    /** Whether the model is a budgeting model of the new application (BG). */
    public static boolean isBgModel(Long modelId) {
        return ApplicationTypeEnum.BG.getIndex().equals(ModelServiceHelper.getReportType(modelId));
    }

    /** Whether the model has business models (eb_businessmodel). */
    public static boolean hasBusinessModel(Long modelId) {
        if (modelId == null || modelId == 0L) {
            return false;
        }
        return QueryServiceHelper.exists("eb_businessmodel", new QFilter[]{new QFilter("model", "=", modelId)});
    }

    /** The base view of a dimension view (eb_dimensionview.baseview); the view itself when it has none. */
    public static Long changeViewId(Long viewId) {
        if (viewId == null || viewId == 0L) {
            return viewId;
        }
        DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "id,baseview", new QFilter[]{new QFilter("id", "=", viewId)});
        if (view == null) {
            return viewId;
        }
        Object base = view.get("baseview");
        Long baseId = base instanceof DynamicObject ? IDUtils.toLong(((DynamicObject) base).get("id")) : IDUtils.toLong(base);
        return IDUtils.isNull(baseId) ? viewId : baseId;
    }

    /** The text with every character that is not a letter, digit, underscore or CJK character replaced. */
    public static String filterSpecialCharacter(String text, String replacement) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("[^\\w\\u4e00-\\u9fa5]", replacement == null ? "" : replacement);
    }

    /** The data integration parameter "entityfilterswitch" of the model: filter the entity members by permission. */
    public static boolean integraitonFilterswitch(Long modelId) {
        Map<String, Object> params = ControlParamsSettingUtil.getDataIntegrationParamMap(modelId);
        return Boolean.TRUE.equals(params.get("entityfilterswitch"));
    }

    /**
     * Whether data integration with consolidation (BCM) checks member permission: the parameter checkmembperm1 for
     * input (into this model), checkmembperm2 for output.
     */
    public static boolean checkBcmJCDataPerm(Long modelId, boolean isInput) {
        Map<String, Object> params = ControlParamsSettingUtil.getDataIntegrationParamMap(modelId);
        return Boolean.TRUE.equals(params.get(isInput ? "checkmembperm1" : "checkmembperm2"));
    }
}
