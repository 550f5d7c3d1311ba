// Stand-in for the Cosmic platform's kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl: only what this product's plug-ins call.
package kd.bos.workflow.engine.impl.persistence.entity.task;

public class TaskEntityImpl {}
