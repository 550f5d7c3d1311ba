package kd.epm.eb.formplugin.analysiscanvas.model;

import kd.epm.eb.formplugin.analysiscanvas.constant.PropsDataType;

/**
 * 发给分析画布（预测结果页）自定义控件的数据：数据类型和数据。
 */
public class PropsData {

    private PropsDataType dataType;

    private Object data;

    public PropsDataType getDataType() {
        return dataType;
    }

    public void setDataType(PropsDataType dataType) {
        this.dataType = dataType;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
