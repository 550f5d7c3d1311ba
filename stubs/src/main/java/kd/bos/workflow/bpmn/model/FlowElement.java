// Stand-in for the Cosmic platform's kd.bos.workflow.bpmn.model.FlowElement: a node of a process (its number).
package kd.bos.workflow.bpmn.model;

public class FlowElement {

    private final String number;

    public FlowElement(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
