package kd.epm.eb.business.dataintegration.service;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.dataintegration.DataIntegrationType;

/**
 * 数据集成的执行方案（eb_integration_exescheme：model、type 输入/输出、number、name、parent、nodetype）
 */
public class DataIntegrationExeSchemeService {

    private static final DataIntegrationExeSchemeService INSTANCE = new DataIntegrationExeSchemeService();

    public static DataIntegrationExeSchemeService getInstance() {
        return INSTANCE;
    }

    /** 体系下同一方向的其他执行方案中是否已有此编码（isName 为 true 时比名称） */
    public boolean existExecuteScheme(Long modelId, DataIntegrationType type, String value, boolean isName, Long id) {
        QFilter filter = new QFilter("model", "=", modelId).and("type", "=", type.getVal()).and(isName ? "name" : "number", "=", value);
        if (id != null && id != 0L) {
            filter.and("id", "!=", id);
        }
        return QueryServiceHelper.exists("eb_integration_exescheme", filter.toArray());
    }
}
