// Stand-in for the Cosmic platform's kd.bos.schedule.executor.AbstractTask: a schedule task run with the request
// context and its parameter map. Progress and custom data it feeds back are printed. The Host runs a task directly,
// not through the schedule service, so the task has no schedule task id.
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.host.HostLog;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public String getTaskId() {
        return null;
    }

    public void feedbackProgress(int progress) {
        feedbackProgress(progress, null, null);
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        HostLog.print("task-progress", progress + "%" + (desc == null ? "" : " " + desc)
                + (data == null ? "" : " " + JSON.toJSONString(data)));
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        HostLog.print("task-data", JSON.toJSONString(data));
    }
}
