package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;

/**
 * 申请模板的列集合及业务表格配置
 */
public class ColumnList implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<BaseColumn> columns = new ArrayList<>(16);
    private List<BizTableConfig> bizTableConfigList = new ArrayList<>(4);

    public List<BaseColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<BaseColumn> columns) {
        this.columns = columns;
    }

    public List<BizTableConfig> getBizTableConfigList() {
        return bizTableConfigList;
    }

    public void setBizTableConfigList(List<BizTableConfig> bizTableConfigList) {
        this.bizTableConfigList = bizTableConfigList;
    }
}
