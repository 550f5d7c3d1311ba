/*
 * Lists the kinds of property-data update for the forecast view: loading cleanup, initial data,
 * period bound changes, row, factor and cell changes, prediction progress, results and
 * differences, floating panel, annotations, deletion and export. As enum values they compare by
 * identity and keep their declaration order.
 */
package kd.epm.eb.formplugin.forecast.constant;

public enum PropsDataType {

    LOADING_CLEAN,
    /**
     * 数据初始化
     */
    DATA_INIT,
    /**
     * bp开始变化
     */
    DATA_BP_START,
    /**
     * bp结束变化
     */
    DATA_BP_END,
    /**
     * 修改目标现状 影响因子
     */
    DATA_UPDATE_ROW,
    /**
     * 增加影响因子
     */
    DATA_FACTOR,
    /**
     * 格子详情三种展示（tab、曲线、未填充）
     */
    DATA_CELL_CLICK,
    /**
     * 预测中
     */
    DOING_PREDICT,
    /**
     * 记录详情
     */
    RECORD_INFO,
    /**
     * 预测结果
     */
    PREDICT_RESULT,
    /**
     * 上次预测结果
     */
    PREV_RESULT,
    /**
     * 差异数据
     */
    DIFF_DATA,
    /**
     * 低质量预测结果
     */
    SHOW_UN_FILL,
    /**
     * 刷新chart
     */
    REFRESH_CHART,

    DATA_FLOATING,

    CLOSE_FLOATING,

    ADD_ANNOTATION,

    DEL_ANNOTATION,

    DEL_DATA,

    EXPORT_DATA,

    /**
     * 更新注解
     */
    UPDATE_ROW_ANNOTATION;
}
