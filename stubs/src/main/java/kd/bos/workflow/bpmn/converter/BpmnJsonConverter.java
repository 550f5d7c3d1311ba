// Stand-in for the Cosmic platform's kd.bos.workflow.bpmn.converter.BpmnJsonConverter: only what this product's plug-ins call.
package kd.bos.workflow.bpmn.converter;

public class BpmnJsonConverter {}
