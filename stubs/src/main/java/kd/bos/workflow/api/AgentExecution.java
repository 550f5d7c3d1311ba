// Stand-in for the Cosmic platform's kd.bos.workflow.api.AgentExecution: the running workflow as a plug-in sees it: the
// bill (business key), the current node and the plug-in's parameters set on that node.
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.workflow.bpmn.model.FlowElement;

public interface AgentExecution {

    String getBusinessKey();

    FlowElement getCurrentFlowElement();

    Map<String, Object> getCurrentWFPluginParams();
}
