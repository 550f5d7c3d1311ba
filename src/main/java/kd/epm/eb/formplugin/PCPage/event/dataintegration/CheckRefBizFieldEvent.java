package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 *收集引用业务字段值
 */
public class CheckRefBizFieldEvent extends PCPageEvent {

    private Set<String> bizFieldsVal;

    public Set<String> getBizFieldsVal() {
        if(bizFieldsVal==null){
            bizFieldsVal=new HashSet<>(16);
        }
        return bizFieldsVal;
    }

    public void setBizFieldsVal(Set<String> bizFieldsVal) {
        this.bizFieldsVal = bizFieldsVal;
    }
}
