// Stand-in for the Cosmic platform's early-warning schedule (kd.bos.entity.earlywarn.warn): its name, message settings
// and warning condition.
package kd.bos.entity.earlywarn.warn;

import kd.bos.dataentity.entity.LocaleString;

public class WarnSchedule {

    private LocaleString name;
    private WarnMessageConfig messageConfig;
    private WarnCondition warnCondition;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public WarnMessageConfig getMessageConfig() {
        return messageConfig;
    }

    public void setMessageConfig(WarnMessageConfig messageConfig) {
        this.messageConfig = messageConfig;
    }

    public WarnCondition getWarnCondition() {
        return warnCondition;
    }

    public void setWarnCondition(WarnCondition warnCondition) {
        this.warnCondition = warnCondition;
    }
}
