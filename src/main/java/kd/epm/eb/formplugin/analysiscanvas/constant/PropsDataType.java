package kd.epm.eb.formplugin.analysiscanvas.constant;

/**
 * 发给分析画布（预测结果页）自定义控件的数据类型，前端据此处理数据。
 */
public enum PropsDataType {
    /** 数据初始化 */
    DATA_INIT,
    /** 更新数据 */
    DATA_UPDATE,
    /** 重新加载 */
    DATA_RELOAD
}
