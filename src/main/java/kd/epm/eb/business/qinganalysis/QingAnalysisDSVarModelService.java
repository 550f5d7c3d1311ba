package kd.epm.eb.business.qinganalysis;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 轻分析数据源的变量：按体系、维度与编码取变量（eb_periodvariable）
 */
public class QingAnalysisDSVarModelService {

    private static final QingAnalysisDSVarModelService INSTANCE = new QingAnalysisDSVarModelService();

    public static QingAnalysisDSVarModelService getInstance() {
        return INSTANCE;
    }

    /** 变量按体系与编码定义，各维度共用编码规则，维度不参与过滤 */
    public DynamicObject getVariableObj(Long modelId, String dimNumber, String varNumber) {
        QFilter filter = new QFilter("model", "=", modelId).and("number", "=", varNumber);
        return QueryServiceHelper.queryOne("eb_periodvariable", "id,number,name", filter.toArray());
    }
}
