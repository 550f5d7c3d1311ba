// Stand-in for the Cosmic platform's kd.bos.workflow.bpmn.model.Process: a process definition and its variables.
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

public class Process {

    private final List<Variable> variables = new ArrayList<>();

    public List<Variable> getVariables() {
        return variables;
    }
}
