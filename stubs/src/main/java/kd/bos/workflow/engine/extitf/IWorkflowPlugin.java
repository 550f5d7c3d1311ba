// Stand-in for the Cosmic platform's kd.bos.workflow.engine.extitf.IWorkflowPlugin: a plug-in the workflow notifies when
// the process reaches the node it is set on.
package kd.bos.workflow.engine.extitf;

import kd.bos.workflow.api.AgentExecution;

public interface IWorkflowPlugin {

    default void notify(AgentExecution execution) {
    }
}
