package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import java.util.List;

import kd.bos.form.field.ComboItem;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 更新单业务字段列表项事件
 */
public class UpBizFieldListEvent extends PCPageEvent {

    private List<ComboItem> fieldList;


    public UpBizFieldListEvent(List<ComboItem> fieldList){
        this.fieldList = fieldList;
    }

    public List<ComboItem> getFieldList() {
        return fieldList;
    }

}
