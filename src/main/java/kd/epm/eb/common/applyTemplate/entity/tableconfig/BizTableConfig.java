package kd.epm.eb.common.applyTemplate.entity.tableconfig;

import java.io.Serializable;

/**
 * 申请模板的业务表格（页签）配置
 */
public class BizTableConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tabKey;
    private String tabNumber;
    private String tabName;
    private int sort;

    public BizTableConfig() {
    }

    public BizTableConfig(String tabKey) {
        this.tabKey = tabKey;
    }

    public String getTabKey() {
        return tabKey;
    }

    public String getTabNumber() {
        return tabNumber;
    }

    public void setTabNumber(String tabNumber) {
        this.tabNumber = tabNumber;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
