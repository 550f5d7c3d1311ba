// Stand-in for the Cosmic platform's kd.bos.workflow.api.BizProcessStatus: where a bill's workflow stands: its status
// ("1": waiting for its participants) and the participants' names.
package kd.bos.workflow.api;

public class BizProcessStatus {

    private final String processStatus;
    private final String participantName;

    public BizProcessStatus(String processStatus, String participantName) {
        this.processStatus = processStatus;
        this.participantName = participantName;
    }

    public String getProcessStatus() {
        return processStatus;
    }

    public String getParticipantName() {
        return participantName;
    }
}
