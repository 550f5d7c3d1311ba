package kd.epm.eb.business.billimpexp;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.business.billimpexp.col.ExcelCol;

/**
 * 单据引入引出模板的列组：单据头或一个分录的列（按字段标识，保持次序）、列分组标题及下级分录
 */
public class BillColGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 单据标识或分录标识 */
    private final String groupKey;
    private String title;
    private boolean mustInput;
    /** 不对应数据库的自定义分录（由插件填写） */
    private final boolean noDb;
    /** 模板是否显示分录列组的表头行 */
    private boolean showEntryColGroup;
    private final Map<String, ExcelCol> baseCols = new LinkedHashMap<>(16);
    private final Map<String, BillColGroup> childEntrys = new LinkedHashMap<>(4);
    /** 字段分组（容器）标识 -> 分组标题 */
    private final Map<String, String> colGroupInfo = new LinkedHashMap<>(8);

    public BillColGroup(String groupKey, String title, boolean noDb) {
        this.groupKey = groupKey;
        this.title = title;
        this.noDb = noDb;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isNoDb() {
        return noDb;
    }

    public boolean isShowEntryColGroup() {
        return showEntryColGroup;
    }

    public void setShowEntryColGroup(boolean showEntryColGroup) {
        this.showEntryColGroup = showEntryColGroup;
    }

    public Map<String, ExcelCol> getBaseCols() {
        return baseCols;
    }

    public Map<String, BillColGroup> getChildEntrys() {
        return childEntrys;
    }

    public Map<String, String> getColGroupInfo() {
        return colGroupInfo;
    }

    /** 本组及下级分录中字段标识为 colKey 的列 */
    public ExcelCol findCol(String colKey) {
        ExcelCol col = baseCols.get(colKey);
        if (col != null) {
            return col;
        }
        for (BillColGroup child : childEntrys.values()) {
            col = child.findCol(colKey);
            if (col != null) {
                return col;
            }
        }
        return null;
    }
}
