package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 一个维度的执行条件（或方案的集成范围）：维度编码、视图、所选成员及范围
 */
public class DataIntegrationQuery implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private Long viewId;
    private List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList;

    public String getDimNumber() { return dimNumber; }
    public void setDimNumber(String dimNumber) { this.dimNumber = dimNumber; }
    public Long getViewId() { return viewId; }
    public void setViewId(Long viewId) { this.viewId = viewId; }
    public List<DataIntegrationMemberPojo> getDataIntegrationMemberPojoList() { return dataIntegrationMemberPojoList; }
    public void setDataIntegrationMemberPojoList(List<DataIntegrationMemberPojo> list) { this.dataIntegrationMemberPojoList = list; }
}
