// Stand-in for the Cosmic platform's kd.bos.schedule.executor.AbstractTask: a schedule task run with the request
// context and its parameter map. Progress and custom data fed back by a task that has a task id are printed.
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.host.HostLog;

public abstract class AbstractTask {

    private String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public String getTaskId() {
        return taskId;
    }

    /** Set by whoever runs the task (the Host's "task" kind) before execute. */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void feedbackProgress(int progress) {
        feedbackProgress(progress, null, null);
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        HostLog.print("task-progress", taskId + " " + progress + "%" + (desc == null ? "" : " " + desc)
                + (data == null ? "" : " " + JSON.toJSONString(data)));
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        HostLog.print("task-data", taskId + " " + JSON.toJSONString(data));
    }
}
