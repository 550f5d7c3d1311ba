// Stand-in for the Cosmic platform's kd.bos.workflow.bpmn.model.Variable: only what this product's plug-ins call.
package kd.bos.workflow.bpmn.model;

public class Variable {}
