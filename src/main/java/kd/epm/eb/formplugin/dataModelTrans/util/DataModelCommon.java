package kd.epm.eb.formplugin.dataModelTrans.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;

/**
 * 体系引入的公共判断
 */
public class DataModelCommon {

    private static final Log log = LogFactory.getLog(DataModelCommon.class);
    private static final DataModelCommon INSTANCE = new DataModelCommon();

    private DataModelCommon() {
    }

    public static DataModelCommon getInstance() {
        return INSTANCE;
    }

    public boolean isModelExist(Long modelId) {
        return IDUtils.isNotNull(modelId) && QueryServiceHelper.exists("epm_model", new QFilter[]{new QFilter("id", "=", modelId)});
    }

    /** 同类型（reporttype）下编码为 number 的体系 id（除去 excludeId），没有时为 0 */
    public Long isExistAndModelID(String number, Long excludeId, String modelType) {
        QFilter filter = new QFilter("shownumber", "=", number).and(new QFilter("reporttype", "=", modelType));
        if (excludeId != null) {
            filter.and(new QFilter("id", "!=", excludeId));
        }
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id", filter.toArray());
        return model == null ? 0L : model.getLong("id");
    }

    /** 体系各维度成员所在的表单，同一表单只一个（各自定义维度共用 epm_userdefinedmembertree） */
    public Set<String> getMemberEntities(Long modelId) {
        Set<String> entities = new LinkedHashSet<>();
        for (DynamicObject dim : QueryServiceHelper.query("epm_dimension", "membermodel",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            entities.add(dim.getString("membermodel"));
        }
        return entities;
    }

    /** 没有结果或有必须中止的提示时不再做引入后的处理 */
    public boolean isBreakImport(DataModelImportResult result, DataModelImportParam param) {
        if (result == null || !result.getTipInfosMust().isEmpty()) {
            DataModelUtil.doLog("import break " + param.getFileName() + ": " + (result == null ? "no result" : result.getTipInfosMust()), log);
            return true;
        }
        return false;
    }
}
