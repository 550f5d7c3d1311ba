package kd.epm.eb.common.analysereport.pojo.formula;

import java.io.Serializable;

/**
 * 后台调用前端自定义控件方法的参数：前端方法名、数据、调用标识及前端执行完后回调后台的事件名
 */
public class InvokeParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uuidString;
    private String frontMethod;
    private Object dataObject;
    private String callbackEndMethod;

    public String getUuidString() {
        return uuidString;
    }

    public void setUuidString(String uuidString) {
        this.uuidString = uuidString;
    }

    public String getFrontMethod() {
        return frontMethod;
    }

    public void setFrontMethod(String frontMethod) {
        this.frontMethod = frontMethod;
    }

    public Object getDataObject() {
        return dataObject;
    }

    public void setDataObject(Object dataObject) {
        this.dataObject = dataObject;
    }

    public String getCallbackEndMethod() {
        return callbackEndMethod;
    }

    public void setCallbackEndMethod(String callbackEndMethod) {
        this.callbackEndMethod = callbackEndMethod;
    }
}
