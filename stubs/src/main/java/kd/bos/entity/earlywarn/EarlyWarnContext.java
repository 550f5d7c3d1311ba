// Stand-in for the Cosmic platform's kd.bos.entity.earlywarn.EarlyWarnContext: one run of an early-warning schedule:
// its log id, the schedule, and the rows found to warn about.
package kd.bos.entity.earlywarn;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.warn.WarnSchedule;

public class EarlyWarnContext {

    private final Long earlyWarnLogId;
    private final WarnSchedule warnSchedule;
    private List<DynamicObject> warnDataList = new ArrayList<>();

    public EarlyWarnContext(Long earlyWarnLogId, WarnSchedule warnSchedule) {
        this.earlyWarnLogId = earlyWarnLogId;
        this.warnSchedule = warnSchedule;
    }

    public Long getEarlyWarnLogId() {
        return earlyWarnLogId;
    }

    public WarnSchedule getWarnSchedule() {
        return warnSchedule;
    }

    public List<DynamicObject> getWarnDataList() {
        return warnDataList;
    }

    public void setWarnDataList(List<DynamicObject> warnDataList) {
        this.warnDataList = warnDataList;
    }
}
