package kd.epm.eb.business.analyzeReport.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.analysereport.constants.FunOperationEnum;
import kd.epm.eb.common.analysereport.pojo.formula.FormulaCheckResult;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimColInfo;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimStrInfo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

/**
 * 分析报告的公共方法。
 * 维度组合的公式由节点组成：引用的维度组合（id 为其 id，name 为名称）、运算符与数字（id 为 0）、函数（id 为函数标识，name 为
 * 其写法如 ABS(）。保存的公式中维度组合写作 {id:名称}，展示的公式中写作 [名称]，其余节点照写。
 */
public class AnalyseReportUtil {

    /** 数值类型的度量数据类型 */
    public static final List<String> dataTypes = Arrays.asList(MetricDataTypeEnum.CURRENCY.getIndex(),
            MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex());

    private static final String NODE_ID = "id";
    private static final String NODE_NAME = "name";
    private static final String OPERATOR_ID = "0";

    private static final AnalyseReportUtil INSTANCE = new AnalyseReportUtil();

    public static AnalyseReportUtil getInstance() {
        return INSTANCE;
    }

    private AnalyseReportUtil() {
    }

    /** 维度组合（eb_dimcombinationentity）中度量为数值类型的 */
    public QFilter getMetricTypeQFilter() {
        return new QFilter("metricdatatype", "in", dataTypes);
    }

    /**
     * 公式节点拼成保存的公式，展示的公式写入 formulaToShow；pair 不为空时 id 为 pair.p1 的维度组合改用名称 pair.p2
     */
    public String parseToFormulaString(List<Map<String, String>> formulaNodes, StringBuilder formulaToShow, Pair<String, String> pair) {
        StringBuilder formula = new StringBuilder();
        for (Map<String, String> node : formulaNodes) {
            String id = node.get(NODE_ID);
            String name = node.get(NODE_NAME);
            if (isDimGroup(id)) {
                if (pair != null && id.equals(pair.p1)) {
                    name = pair.p2;
                }
                formula.append('{').append(id).append(':').append(name).append('}');
                formulaToShow.append('[').append(name).append(']');
            } else {
                formula.append(name);
                formulaToShow.append(name);
            }
        }
        return formula.toString();
    }

    private static boolean isDimGroup(String id) {
        return id != null && !OPERATOR_ID.equals(id) && FunOperationEnum.getFunctionEnumByKey(id) == null;
    }

    /** 保存的公式拆成公式节点 */
    public List<Map<String, String>> parseToFrontNodes(String formulaString) {
        List<Map<String, String>> nodes = new ArrayList<>(16);
        if (formulaString == null) {
            return nodes;
        }
        int i = 0;
        while (i < formulaString.length()) {
            char c = formulaString.charAt(i);
            int end = i + 1;
            String id = OPERATOR_ID;
            String name;
            FunOperationEnum function = functionAt(formulaString, i);
            if (c == '{' && formulaString.indexOf('}', i) > 0) {
                end = formulaString.indexOf('}', i) + 1;
                String[] idName = formulaString.substring(i + 1, end - 1).split(":", 2);
                id = idName[0];
                name = idName.length > 1 ? idName[1] : "";
            } else if (function != null) {
                id = function.getIndex();
                name = function.getExpress();
                end = i + name.length();
            } else {
                while (Character.isDigit(c) || c == '.') {
                    if (end >= formulaString.length() || !(Character.isDigit(formulaString.charAt(end)) || formulaString.charAt(end) == '.')) {
                        break;
                    }
                    end++;
                }
                name = formulaString.substring(i, end);
            }
            if (!name.trim().isEmpty()) {
                Map<String, String> node = new HashMap<>(4);
                node.put(NODE_ID, id);
                node.put(NODE_NAME, name);
                nodes.add(node);
            }
            i = end;
        }
        return nodes;
    }

    private static FunOperationEnum functionAt(String formula, int index) {
        for (FunOperationEnum function : FunOperationEnum.values()) {
            if (formula.startsWith(function.getExpress(), index)) {
                return function;
            }
        }
        return null;
    }

    /**
     * 校验公式：不为空、括号成对、运算对象之间有运算符；check 时引用的维度组合须在体系的业务模型中。结果带上引用的维度组合
     */
    public FormulaCheckResult parseToFormulaNode(String formulaString, Long modelId, Long bizModelId, boolean check) {
        FormulaCheckResult result = new FormulaCheckResult();
        List<Map<String, String>> nodes = parseToFrontNodes(formulaString);
        int depth = 0;
        boolean lastOperand = false;
        for (Map<String, String> node : nodes) {
            String id = node.get(NODE_ID);
            String name = node.get(NODE_NAME);
            boolean operand = isDimGroup(id) || Character.isDigit(name.charAt(0));
            if (operand && lastOperand) {
                return fail(result, ResManager.loadKDString("公式中运算对象之间缺少运算符。", "AnalyseReportUtil_1", "epm-eb-business"));
            }
            lastOperand = operand || ")".equals(name);
            depth += name.endsWith("(") ? 1 : ")".equals(name) ? -1 : 0;
            if (depth < 0) {
                break;
            }
            if (isDimGroup(id)) {
                result.getRelateDimGroups().add(Long.valueOf(id));
            }
        }
        if (nodes.isEmpty()) {
            return fail(result, ResManager.loadKDString("公式不允许为空。", "AnalyseReportUtil_0", "epm-eb-business"));
        }
        if (depth != 0) {
            return fail(result, ResManager.loadKDString("公式中的括号不成对。", "AnalyseReportUtil_2", "epm-eb-business"));
        }
        if (check && !result.getRelateDimGroups().isEmpty()) {
            Set<Long> missing = new LinkedHashSet<>(result.getRelateDimGroups());
            for (DynamicObject row : QueryServiceHelper.query("eb_dimcombinationentity", "id", new QFilter[] {
                new QFilter("id", "in", missing), new QFilter("model", "=", modelId), new QFilter("bizmodel", "=", bizModelId)})) {
                missing.remove(row.getLong("id"));
            }
            if (!missing.isEmpty()) {
                return fail(result, ResManager.loadResFormat("公式引用的维度组合%1不在当前业务模型中。", "AnalyseReportUtil_3",
                        "epm-eb-business", missing.toString()));
            }
        }
        return result;
    }

    private static FormulaCheckResult fail(FormulaCheckResult result, String message) {
        result.setSuccess(false);
        result.setErrMessage(message);
        return result;
    }

    /** 参数维度、函数维度按业务模型的维度顺序以逗号连接 */
    public RefDimStrInfo getRefDimNumsStr(RefDimColInfo refDimColInfo, Long modelId, Long bizModelId) {
        List<String> order = new ArrayList<>(16);
        for (Dimension dimension : ModelCacheContext.getOrCreate(modelId).getDimensionListByBusModel(bizModelId)) {
            order.add(dimension.getNumber());
        }
        return new RefDimStrInfo(join(refDimColInfo.getRefParamDims(), order), join(refDimColInfo.getRefFunctionDims(), order));
    }

    private static String join(Set<String> dims, List<String> order) {
        List<String> sorted = new ArrayList<>(dims.size());
        Set<String> rest = new HashSet<>(dims);
        for (String number : order) {
            if (rest.remove(number)) {
                sorted.add(number);
            }
        }
        sorted.addAll(rest);
        return String.join(",", sorted);
    }
}
