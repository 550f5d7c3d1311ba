package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 引用配置框展开变化事件
 */
public class RefBizFieldBoxChangeEvent extends PCPageEvent {

    private final boolean open;

    private final boolean init;

    public RefBizFieldBoxChangeEvent(boolean open, boolean init) {
        this.open = open;
        this.init = init;
    }

    public boolean isInit() {
        return init;
    }

    public boolean isOpen() {
        return open;
    }

    
}
