package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.common.pojo.MemberMapF7ValPojo;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * f7回调事件
 */
public class F7ClickCallBackEvent extends PCPageEvent {

    private MemberMapF7ValPojo f7Val;

    private String colKey;

    public F7ClickCallBackEvent(MemberMapF7ValPojo f7Val, String colKey){
        this.f7Val = f7Val;
        this.colKey = colKey;

    }

    public MemberMapF7ValPojo getF7Val() {
        return f7Val;
    }

    public String getColKey() {
        return colKey;
    }
}
