package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 导航条点击事件
 */
public class CellClickEvent extends PCPageEvent {

    private int rowIndex;

    private String colKey;

    private boolean isRef;

    private String currentNumbVal;


    public CellClickEvent(){}
    public CellClickEvent(int rowIndex,String colKey,boolean isRef){
        this.rowIndex = rowIndex;
        this.colKey = colKey;
        this.isRef = isRef;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getColKey() {
        return colKey;
    }

    public String getCurrentNumbVal() {
        return currentNumbVal;
    }

    public void setCurrentNumbVal(String currentNumbVal) {
        this.currentNumbVal = currentNumbVal;
    }

    public boolean isRef() {
        return isRef;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public void setColKey(String colKey) {
        this.colKey = colKey;
    }

    public void setRef(boolean ref) {
        isRef = ref;
    }
}
