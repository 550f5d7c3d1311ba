package kd.epm.eb.common.elasticsearch;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.es.stub.EsServer;

/**
 * 多维数据稽核日志：业务规则参数（eb_rule_param）开启 olapdataauditlog 的体系，数据变动记到 Elasticsearch 中体系的稽核索引
 * （eb_olapdataaudit_体系编码）。
 */
public class OlapDataAuditService {

    private static final Log log = LogFactory.getLog(OlapDataAuditService.class);

    private static final OlapDataAuditService INSTANCE = new OlapDataAuditService();

    public static OlapDataAuditService getInstance() {
        return INSTANCE;
    }

    /** 体系的稽核开关变了：按新的开关准备稽核索引 */
    public void clearCache(String modelNumber) {
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id", new QFilter[]{new QFilter("shownumber", "=", modelNumber)});
        DynamicObject node = QueryServiceHelper.queryOne("eb_param_tree", "code", new QFilter[]{new QFilter("formid", "=", "eb_rule_param")});
        if (model == null || node == null) {
            return;
        }
        Map<String, Object> params = ControlParamsSettingUtil.getParamMap(model.getLong("id"), node.getString("code"));
        if (Boolean.TRUE.equals(params.get("olapdataauditlog"))) {
            String index = "eb_olapdataaudit_" + modelNumber.toLowerCase();
            if (EsServer.get().createIndex(index)) {
                log.info("olap data audit index created: " + index);
            }
        }
    }
}
