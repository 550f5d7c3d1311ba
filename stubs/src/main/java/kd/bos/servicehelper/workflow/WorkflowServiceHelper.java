// Stand-in for the Cosmic platform's kd.bos.servicehelper.workflow.WorkflowServiceHelper: only what this product's plug-ins call.
package kd.bos.servicehelper.workflow;

public class WorkflowServiceHelper {}
