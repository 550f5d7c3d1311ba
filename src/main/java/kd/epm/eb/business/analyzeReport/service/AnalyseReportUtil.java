package kd.epm.eb.business.analyzeReport.service;

import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

/**
 * 分析报告的公共方法
 */
public class AnalyseReportUtil {

    /** 数值类型的度量数据类型 */
    public static final List<String> dataTypes = Arrays.asList(MetricDataTypeEnum.CURRENCY.getIndex(),
            MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex());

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
}
