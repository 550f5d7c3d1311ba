package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 保存的查询条件（eb_integration_query）：各维度的条件、是否删除旧数据
 */
public class DataIntegrationQCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean delOldData;
    private List<DataIntegrationQuery> queryList;

    public boolean isDelOldData() { return delOldData; }
    public void setDelOldData(boolean delOldData) { this.delOldData = delOldData; }
    public List<DataIntegrationQuery> getQueryList() { return queryList; }
    public void setQueryList(List<DataIntegrationQuery> queryList) { this.queryList = queryList; }
}
