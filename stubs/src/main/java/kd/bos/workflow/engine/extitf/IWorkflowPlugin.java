// Stand-in for the Cosmic platform's kd.bos.workflow.engine.extitf.IWorkflowPlugin: only what this product's plug-ins call.
package kd.bos.workflow.engine.extitf;

public interface IWorkflowPlugin {}
