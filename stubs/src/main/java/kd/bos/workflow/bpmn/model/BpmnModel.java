// Stand-in for the Cosmic platform's kd.bos.workflow.bpmn.model.BpmnModel: only what this product's plug-ins call.
package kd.bos.workflow.bpmn.model;

public class BpmnModel {}
