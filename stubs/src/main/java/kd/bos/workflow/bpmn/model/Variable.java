// Stand-in for the Cosmic platform's kd.bos.workflow.bpmn.model.Variable: a process variable and its default value.
package kd.bos.workflow.bpmn.model;

public class Variable {

    private final String name;
    private final String defaultValue;

    public Variable(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
