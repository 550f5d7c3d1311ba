package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 导航条的展开
 */
public class EntryExpEvent extends PCPageEvent {
    private boolean showBizFieldCol = false;
    private boolean showRangeCol = false;
    private boolean showRefField = false;

    public EntryExpEvent() {
    }

    public boolean isShowBizFieldCol() {
        return showBizFieldCol;
    }

    public void setShowBizFieldCol(boolean showBizFieldCol) {
        this.showBizFieldCol = showBizFieldCol;
    }

    public boolean isShowRangeCol() {
        return showRangeCol;
    }

    public void setShowRangeCol(boolean showRangeCol) {
        this.showRangeCol = showRangeCol;
    }

    public boolean isShowRefField() {
        return showRefField;
    }

    public void setShowRefField(boolean showRefField) {
        this.showRefField = showRefField;
    }
}
