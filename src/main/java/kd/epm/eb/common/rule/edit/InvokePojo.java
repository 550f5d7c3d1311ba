package kd.epm.eb.common.rule.edit;

public class InvokePojo implements java.io.Serializable {

    private String callbackEndMethodNameString;

    private Object endToFrontObject;

    private String frontMethodNameString;

    private String keyString;

    private String uuidString;

    public String getCallbackEndMethodNameString() {
        return callbackEndMethodNameString;
    }

    public void setCallbackEndMethodNameString(String callbackEndMethodNameString) {
        this.callbackEndMethodNameString = callbackEndMethodNameString;
    }

    public Object getEndToFrontObject() {
        return endToFrontObject;
    }

    public void setEndToFrontObject(Object endToFrontObject) {
        this.endToFrontObject = endToFrontObject;
    }

    public String getFrontMethodNameString() {
        return frontMethodNameString;
    }

    public void setFrontMethodNameString(String frontMethodNameString) {
        this.frontMethodNameString = frontMethodNameString;
    }

    public String getKeyString() {
        return keyString;
    }

    public void setKeyString(String keyString) {
        this.keyString = keyString;
    }

    public String getUuidString() {
        return uuidString;
    }

    public void setUuidString(String uuidString) {
        this.uuidString = uuidString;
    }
}
