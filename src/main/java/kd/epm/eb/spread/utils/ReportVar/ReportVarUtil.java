package kd.epm.eb.spread.utils.ReportVar;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 变量赋值的读取与解析。
 * 变量赋值单（eb_rule_varible）按体系、流程类型（ProcessTypeEnum 的 index）及方案分配记录，
 * 分录 entryentity 每行为一个变量（variable，引用 eb_periodvariable）及其取值（value，成员编码，多个以逗号分隔）。
 * 结果按维度编码分组，键为 “变量编码!变量名称”。
 */
public class ReportVarUtil {

    private static final Log log = LogFactory.getLog(ReportVarUtil.class);

    private static final String VAR_ENTITY = "eb_rule_varible";
    private static final String FIELDS = "entryentity.variable.number as varnumber, entryentity.variable.name as varname,"
            + " entryentity.variable.dimension.number as dimnumber, entryentity.value as value";

    /**
     * 方案分配下各维度变量的取值（每个变量取第一个成员）；没有任何赋值时为 null
     */
    public static Map<String, Map<String, String>> getVarValues(String processType, Long modelId, Long schemeAssignId) {
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("type", "=", processType));
        if (schemeAssignId != null && schemeAssignId != 0L) {
            filter.and(new QFilter("schemeassign", "=", schemeAssignId));
        }
        Map<String, Map<String, Set<String>>> values = readValues(filter);
        if (values == null) {
            return null;
        }
        Map<String, Map<String, String>> result = new HashMap<>(values.size());
        for (Map.Entry<String, Map<String, Set<String>>> dim : values.entrySet()) {
            Map<String, String> vars = result.computeIfAbsent(dim.getKey(), k -> new LinkedHashMap<>(16));
            for (Map.Entry<String, Set<String>> var : dim.getValue().entrySet()) {
                vars.put(var.getKey(), var.getValue().isEmpty() ? null : var.getValue().iterator().next());
            }
        }
        return result;
    }

    /**
     * 规则使用的各维度变量取值；没有任何赋值时为 null
     */
    public static Map<String, Map<String, Set<String>>> getVarValuesByRule(String processType, Long modelId) {
        return readValues(new QFilter("model", "=", modelId).and(new QFilter("type", "=", processType)));
    }

    /**
     * 变量对应的真实成员编码；变量未赋值时以 msg 报错
     */
    public static Set<String> getRealDimByVar(Long modelId, String varNumber, String dimNumber,
                                              Map<String, Map<String, Set<String>>> varValues, String msg) {
        Map<String, Set<String>> dimVars = varValues == null ? null : varValues.get(dimNumber);
        if (dimVars != null) {
            for (Map.Entry<String, Set<String>> entry : dimVars.entrySet()) {
                String key = entry.getKey();
                if ((key.equals(varNumber) || key.startsWith(varNumber + "!")) && !entry.getValue().isEmpty()) {
                    return entry.getValue();
                }
            }
        }
        log.info("variable " + varNumber + " of dimension " + dimNumber + " has no value in model " + modelId);
        throw new KDBizException(msg);
    }

    private static Map<String, Map<String, Set<String>>> readValues(QFilter filter) {
        Map<String, Map<String, Set<String>>> result = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(VAR_ENTITY, FIELDS, new QFilter[]{filter})) {
            String varNumber = row.getString("varnumber");
            String dimNumber = row.getString("dimnumber");
            if (varNumber == null || dimNumber == null) {
                continue;
            }
            String key = varNumber + "!" + row.getString("varname");
            Set<String> members = result.computeIfAbsent(dimNumber, k -> new LinkedHashMap<>(16))
                    .computeIfAbsent(key, k -> new LinkedHashSet<>(4));
            String value = row.getString("value");
            if (value != null) {
                for (String member : value.split(",")) {
                    if (!member.trim().isEmpty()) {
                        members.add(member.trim());
                    }
                }
            }
        }
        return result.isEmpty() ? null : result;
    }

    private ReportVarUtil() {
    }
}
