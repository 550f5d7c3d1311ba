package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 多业务字段版本设置展开变化事件
 */
public class MulBizFieldBoxChangeEvent extends PCPageEvent {

    private final boolean open;

    private final boolean init;

    public MulBizFieldBoxChangeEvent(boolean open, boolean init) {
        this.open = open;
        this.init = init;
    }

    public boolean isOpen() {
        return open;
    }


    public boolean isInit() {
        return init;
    }

}
