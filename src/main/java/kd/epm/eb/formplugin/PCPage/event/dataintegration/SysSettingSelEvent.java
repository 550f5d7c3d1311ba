package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 获取选择的体系
 */
public class SysSettingSelEvent extends PCPageEvent {

    private SysSettingInfo result;

    public SysSettingInfo getResult() {
        return result;
    }

    public void setResult(SysSettingInfo result) {
        this.result = result;
    }
}
