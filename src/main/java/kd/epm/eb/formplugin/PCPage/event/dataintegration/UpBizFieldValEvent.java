package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 更新单业务字段值事件
 */
public class UpBizFieldValEvent extends PCPageEvent {

    private String fieldVal;

    private int rowIndex = -1;


    public UpBizFieldValEvent(String fieldVal){
        this.fieldVal = fieldVal;
    }

    public String getFieldVal() {
        return fieldVal;
    }

    public void setFieldVal(String fieldVal) {
        this.fieldVal = fieldVal;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }
}
