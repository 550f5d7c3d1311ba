package kd.epm.eb.common.utils.controlParamsSetting;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;

/**
 * The models' parameters: each node of the parameter tree (eb_param_tree, by its code) keeps, per model, its form's
 * values as JSON in t_eb_param_setting.fparams (written by the parameter setting screens, which then drop the cached
 * copy "eb_param_cache" + modelId + nodeId).
 */
public class ControlParamsSettingUtil {

    /** Budget modelling: data integration parameters. */
    private static final String BGMD_DATA_INTEGRATION = "BGMD_DATA_INTEGRATION";
    /** Budgeting: report submission parameters. */
    private static final String EB_REPORT = "EB_REPORT";
    /** Budget control: overall adjustment (form type 1) and expense adjustment (form type 2) parameters. */
    private static final String BGC_OVERALL_ADJUST = "BGC_OVERALL_ADJUST";
    private static final String BGC_EXPENSE_ADJUST = "BGC_EXPENSE_ADJUST";

    private static final String CACHE_PREFIX = "eb_param_cache";
    private static final int CACHE_SECONDS = 3600;

    /** The parameters of the tree node with the code for the model; empty when none were saved. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getParamMap(Long modelId, String nodeCode) {
        if (IDUtils.isNull(modelId) || StringUtils.isEmpty(nodeCode)) {
            return Collections.emptyMap();
        }
        DynamicObject node = QueryServiceHelper.queryOne("eb_param_tree", "id", new QFilter[]{new QFilter("code", "=", nodeCode)});
        if (node == null) {
            return Collections.emptyMap();
        }
        long nodeId = node.getLong("id");
        String cacheKey = CACHE_PREFIX + modelId + nodeId;
        String json = Cache.get().get(cacheKey);
        if (json == null) {
            json = "";
            try (DataSet ds = DB.queryDataSet(ControlParamsSettingUtil.class.getName(), BgBaseConstant.epm,
                    "select fparams from t_eb_param_setting where fnodeid = ? and fmodelid = ?", new Object[]{nodeId, modelId})) {
                if (ds.hasNext()) {
                    String params = ds.next().getString("fparams");
                    json = params == null ? "" : params;
                }
            }
            Cache.get().set(cacheKey, json, CACHE_SECONDS, TimeUnit.SECONDS);
        }
        if (json.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Object> map = SerializationUtils.fromJsonString(json, Map.class);
        return map == null ? Collections.<String, Object>emptyMap() : map;
    }

    /** The data integration parameters of the model (budget modelling models have their own node). */
    public static Map<String, Object> getDataIntegrationParamMap(Long modelId) {
        if (IDUtils.isNull(modelId)) {
            return Collections.emptyMap();
        }
        boolean bgmd = ModelServiceHelper.isBGMDModel(modelId);
        return getParamMap(modelId, bgmd ? BGMD_DATA_INTEGRATION : ParamTreeTypeEnum.EB_DATA_INTEGRATION.getCode());
    }

    /** Whether submitting with reports not yet prepared must be confirmed again (parameter unweavereportconfirm, default on). */
    public static boolean getUnWeaveReportConfirm(Long modelId) {
        Object value = getParamMap(modelId, EB_REPORT).get("unweavereportconfirm");
        return value == null || Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value));
    }

    /** Whether a parent organisation may only submit after its children (parameter forbidcommitparent, default off). */
    public static boolean forbidCommitParent(Long modelId) {
        Object value = getParamMap(modelId, EB_REPORT).get("forbidcommitparent");
        return Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value));
    }

    /**
     * Whether the adjustment bill shows the budget balance (parameter budget_balance of the overall or expense node,
     * as the parameter pages save it; parameters stored before under showbalance still count).
     */
    public static boolean isShowBudgetBalance(Long modelId, String formType) {
        Map<String, Object> params = getParamMap(modelId, "1".equals(formType) ? BGC_OVERALL_ADJUST : BGC_EXPENSE_ADJUST);
        Object value = params.containsKey("budget_balance") ? params.get("budget_balance") : params.get("showbalance");
        return Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value));
    }

    /**
     * The number of the audit trail member the adjustment bill shows (parameter adjust_show of the overall (form type
     * 1) or expense (form type 2) adjustment node); unset: the audit trail of the model's only control version with
     * one, else the total member ATTotal.
     */
    @SuppressWarnings("unchecked")
    public static String getAuditTrailShow(Long modelId, String formType, boolean isEbOrBgModel) {
        String code = "1".equals(formType) ? BGC_OVERALL_ADJUST : BGC_EXPENSE_ADJUST;
        Object show = getParamMap(modelId, code).get("adjust_show");
        Long memberId = null;
        if (show instanceof Map) {
            Object number = ((Map<String, Object>) show).get("number");
            if (number != null && StringUtils.isNotEmpty(number.toString())) {
                return number.toString();
            }
            memberId = IDUtils.toLong(((Map<String, Object>) show).get("id"));
        } else if (show != null) {
            memberId = IDUtils.toLong(show);
        }
        if (IDUtils.isNull(memberId)) {
            memberId = getSingleVersionAuditTrail(modelId);
        }
        if (IDUtils.isNotNull(memberId)) {
            DynamicObject member = QueryServiceHelper.queryOne("epm_audittrialmembertree", "number", new QFilter[]{new QFilter("id", "=", memberId)});
            if (member != null) {
                return member.getString("number");
            }
        }
        return "ATTotal";
    }

    /** The audit trail of the model's only control version (eb_controlversion) that has one; null otherwise. */
    private static Long getSingleVersionAuditTrail(Long modelId) {
        QFilter qf = new QFilter("model", "=", modelId).and(new QFilter("audittrail", "!=", 0));
        List<DynamicObject> rows = QueryServiceHelper.query("eb_controlversion", "audittrail", qf.toArray());
        if (rows.size() != 1) {
            return null;
        }
        Object trail = rows.get(0).get("audittrail");
        return trail instanceof DynamicObject ? IDUtils.toLong(((DynamicObject) trail).get("id")) : IDUtils.toLong(trail);
    }
}
