package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 数据变化事件
 */
public class DataChangeEvent extends PCPageEvent {

    private String itemKey;

    public DataChangeEvent(String itemKey){
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }

}
