package kd.epm.eb.common.pojo.serch;

import java.util.ArrayList;
import java.util.List;

/**
 * 分录的搜索结果：匹配的行号及当前定位到的一行（页面缓存为 JSON）
 */
public class EntrySearchInfo {

    private List<Integer> rowsIndex = new ArrayList<>();
    private int index;

    public List<Integer> getRowsIndex() {
        return rowsIndex;
    }

    public void setRowsIndex(List<Integer> rowsIndex) {
        this.rowsIndex = rowsIndex;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** 当前定位的行，没有时为 null */
    public Integer getCurrentRow() {
        return index < rowsIndex.size() ? rowsIndex.get(index) : null;
    }

    /** 定位到上一个（up）或下一个匹配行；没有时为 null，定位不变 */
    public Integer upCurrentRowIndex(boolean up) {
        int next = up ? index - 1 : index + 1;
        if (next < 0 || next >= rowsIndex.size()) {
            return null;
        }
        index = next;
        return rowsIndex.get(index);
    }
}
