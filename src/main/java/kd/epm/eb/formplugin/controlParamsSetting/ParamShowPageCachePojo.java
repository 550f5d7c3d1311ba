package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.HashSet;
import java.util.Set;

/**
 * 参数页面的页面缓存（CacheUtils）：用户改过的参数，保存后按此做后续处理（如业务规则依赖的升级）。
 */
public class ParamShowPageCachePojo {

    private Set<String> propertyChangedKeyStringSet = new HashSet<>();

    public Set<String> getPropertyChangedKeyStringSet() {
        return propertyChangedKeyStringSet;
    }

    public void setPropertyChangedKeyStringSet(Set<String> propertyChangedKeyStringSet) {
        this.propertyChangedKeyStringSet = propertyChangedKeyStringSet;
    }
}
