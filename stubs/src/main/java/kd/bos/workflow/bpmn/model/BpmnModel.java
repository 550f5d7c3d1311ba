// Stand-in for the Cosmic platform's kd.bos.workflow.bpmn.model.BpmnModel: a parsed process model.
package kd.bos.workflow.bpmn.model;

public class BpmnModel {

    private final Process mainProcess;

    public BpmnModel(Process mainProcess) {
        this.mainProcess = mainProcess;
    }

    public Process getMainProcess() {
        return mainProcess;
    }
}
