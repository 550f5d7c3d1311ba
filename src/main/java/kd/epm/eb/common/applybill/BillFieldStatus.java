package kd.epm.eb.common.applybill;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 申报单页面上控件与列的状态：要锁定、启用、隐藏、显示的控件，锁定的列，各分录锁定的行
 */
public class BillFieldStatus {

    private final Set<String> disableKeys = new LinkedHashSet<>(16);
    private final Set<String> enableKeys = new LinkedHashSet<>(16);
    private final Set<String> hideKeys = new LinkedHashSet<>(16);
    private final Set<String> showKeys = new LinkedHashSet<>(16);
    private final Set<String> columnDisableKeys = new LinkedHashSet<>(16);
    private final Map<String, Set<Integer>> disableRowIndex = new HashMap<>(4);

    public void addDisableKeys(String... keys) {
        Collections.addAll(disableKeys, keys);
    }

    public void addEnableKeys(String... keys) {
        Collections.addAll(enableKeys, keys);
    }

    public void addHideKeys(String... keys) {
        Collections.addAll(hideKeys, keys);
    }

    public void addShowKeys(String... keys) {
        Collections.addAll(showKeys, keys);
    }

    public void addColumnDisableKeys(String... keys) {
        Collections.addAll(columnDisableKeys, keys);
    }

    public Set<String> getDisableKeys() {
        return disableKeys;
    }

    public Set<String> getHideKeys() {
        return hideKeys;
    }

    public Set<String> getColumnDisableKeys() {
        return columnDisableKeys;
    }

    public Map<String, Set<Integer>> getDisableRowIndex() {
        return disableRowIndex;
    }
}
