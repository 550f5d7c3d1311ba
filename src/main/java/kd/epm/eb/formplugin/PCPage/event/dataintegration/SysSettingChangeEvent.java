package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.business.dataintegration.entity.EntryFieldType;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 映射体系配置改变事件
 */
public class SysSettingChangeEvent extends PCPageEvent {

    private EntryFieldType fieldType;


    public SysSettingChangeEvent(EntryFieldType fieldType){
        this.fieldType = fieldType;
    }

    public EntryFieldType getFieldType() {
        return fieldType;
    }

}
