package kd.epm.eb.business.executeanalyse;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 执行分析的公共方法
 */
public class ExecuteAnalyseUtil {

    private static final ExecuteAnalyseUtil INSTANCE = new ExecuteAnalyseUtil();

    public static ExecuteAnalyseUtil getInstance() {
        return INSTANCE;
    }

    private ExecuteAnalyseUtil() {
    }

    /**
     * 复制对象时编码的后缀：_1、_2 ...中第一个使 编码+后缀 在体系（及 filter）中尚未使用的
     */
    public String getCopyIndex(String number, String entity, Long modelId, QFilter filter) {
        QFilter qFilter = new QFilter("model", "=", modelId).and(filter);
        int index = 1;
        while (QueryServiceHelper.exists(entity, new QFilter[] {qFilter, new QFilter("number", "=", number + "_" + index)})) {
            index++;
        }
        return "_" + index;
    }
}
