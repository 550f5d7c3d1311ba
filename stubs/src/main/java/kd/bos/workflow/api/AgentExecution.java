// Stand-in for the Cosmic platform's kd.bos.workflow.api.AgentExecution: only what this product's plug-ins call.
package kd.bos.workflow.api;

public class AgentExecution {}
