// Stand-in for the Cosmic platform's kd.bos.dataentity.OperateOption: the options passed to an operation (none of
// them is read by the stand-in's operations; variables are kept for the caller that passes them on).
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }

    private final java.util.Map<String, String> variables = new java.util.HashMap<>();

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }



}
