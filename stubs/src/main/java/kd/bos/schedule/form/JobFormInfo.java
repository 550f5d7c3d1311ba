// Stand-in for the Cosmic platform's kd.bos.schedule.form.JobFormInfo: the job shown on a task progress form.
package kd.bos.schedule.form;

import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {

    private final JobInfo jobInfo;

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }
}
