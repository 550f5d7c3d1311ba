// Stand-in for the Cosmic platform's kd.bos.schedule.api.TaskInfo: one run of a job and its state.
package kd.bos.schedule.api;

public class TaskInfo {

    /** States a task ends in. */
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";
    public static final String ABORTED = "ABORTED";

    private String id;
    private String status = "BEGIN";

    public TaskInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isTaskEnd() {
        return COMPLETED.equals(status) || FAILED.equals(status) || ABORTED.equals(status);
    }
}
