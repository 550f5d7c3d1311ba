// Stand-in for the Cosmic platform's kd.bos.schedule.form.AbstractTaskClick: the plug-in of a schedule task's progress
// form; whoever shows the form gives it the job, the task and the main view, then calls click.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {

    private JobFormInfo jobFormInfo;
    private TaskInfo taskInfo;
    private IFormView mainView;

    public void click(ClickEventArgs e) {
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public void setJobFormInfo(JobFormInfo jobFormInfo) {
        this.jobFormInfo = jobFormInfo;
    }

    public TaskInfo queryTask() {
        return taskInfo;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public void setMainView(IFormView mainView) {
        this.mainView = mainView;
    }
}
