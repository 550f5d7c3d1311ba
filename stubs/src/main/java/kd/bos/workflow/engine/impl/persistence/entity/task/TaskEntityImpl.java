// Stand-in for the Cosmic platform's kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl: a workflow
// task, a row of the store's "wf_task" (id, name, businesskey, processstatus, participant -> bos_user).
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.DynamicObject;

public class TaskEntityImpl {

    private final DynamicObject row;

    public TaskEntityImpl(DynamicObject row) {
        this.row = row;
    }

    public DynamicObject getDynamicObject() {
        return row;
    }
}
