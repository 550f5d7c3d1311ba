package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 更新ACCOUNT和ORGUNIT展示
 */
public class UpdateAcctOrgShowEvent extends PCPageEvent {

    private boolean showCol;

    private boolean isInit;
    private boolean isRef;

    public UpdateAcctOrgShowEvent(boolean showCol,boolean isInit,boolean isRef){
        this.showCol = showCol;
        this.isInit = isInit;
        this.isRef = isRef;
    }

    public boolean isShowCol() {
        return showCol;
    }

    public boolean isInit() {
        return isInit;
    }

    public boolean isRef() {
        return isRef;
    }
}
