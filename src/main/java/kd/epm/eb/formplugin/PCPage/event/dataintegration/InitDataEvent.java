package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 数据导航初始化数据
 */
public class InitDataEvent extends PCPageEvent {

    private boolean sourceSystem;

    private SysSettingInfo settingInfo;


    public InitDataEvent(boolean sourceSystem,SysSettingInfo settingInfo){
        this.sourceSystem = sourceSystem;
        this.settingInfo = settingInfo;
    }

    public SysSettingInfo getSettingInfo() {
        return settingInfo;
    }

    public boolean isSourceSystem() {
        return sourceSystem;
    }
}
