package kd.epm.eb.formplugin.forecast.model;

import kd.epm.eb.formplugin.forecast.constant.PropsDataType;

/**
 * 发给前端自定义控件的数据：数据类型（前端据此处理）和数据。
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
