package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 获取业务字段成员集合
 */
public class GetBizFieldKeysEvent extends PCPageEvent {

    private Set<String> bizFieldKeys;

    public Set<String> getBizFieldKeys() {
        if(bizFieldKeys==null){
            bizFieldKeys=new HashSet<>(16);
        }
        return bizFieldKeys;
    }

    public void setBizFieldKeys(Set<String> bizFieldKeys) {
        this.bizFieldKeys = bizFieldKeys;
    }
}
