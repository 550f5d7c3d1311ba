// Stand-in for the Cosmic platform's kd.bos.ext.fi.fatvs.skilldata.SkillRunContext: the skill asked for and the time span.
package kd.bos.ext.fi.fatvs.skilldata;

import java.util.Date;

public class SkillRunContext {

    private final Long skillId;
    private final String skillNum;
    private final Date startTime;
    private final Date endTime;
    private SkillRunResult skillResult;

    public SkillRunContext(Long skillId, String skillNum, Date startTime, Date endTime) {
        this.skillId = skillId;
        this.skillNum = skillNum;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Long getSkillId() {
        return skillId;
    }

    public String getSkillNum() {
        return skillNum;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public SkillRunResult getSkillResult() {
        return skillResult;
    }

    public void setSkillResult(SkillRunResult skillResult) {
        this.skillResult = skillResult;
    }
}
