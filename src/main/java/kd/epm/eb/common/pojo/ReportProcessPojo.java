package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 报告（编制流程）的简要信息：报告 id、流程类型（ProcessTypeEnum 的编码）、所属报表方案或任务、模板、各维度成员与状态
 */
public class ReportProcessPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long reportProcessIdLong;
    private String reportProcessTypeString;
    private Long reportOrTaskIdLong;
    private String statusString;
    private TemplatePojo templatePojo;
    private List<MemberPojo> memberPojoList = new ArrayList<>(16);

    public Long getReportProcessIdLong() {
        return reportProcessIdLong;
    }

    public void setReportProcessIdLong(Long reportProcessIdLong) {
        this.reportProcessIdLong = reportProcessIdLong;
    }

    public String getReportProcessTypeString() {
        return reportProcessTypeString;
    }

    public void setReportProcessTypeString(String reportProcessTypeString) {
        this.reportProcessTypeString = reportProcessTypeString;
    }

    public Long getReportOrTaskIdLong() {
        return reportOrTaskIdLong;
    }

    public void setReportOrTaskIdLong(Long reportOrTaskIdLong) {
        this.reportOrTaskIdLong = reportOrTaskIdLong;
    }

    public String getStatusString() {
        return statusString;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    public TemplatePojo getTemplatePojo() {
        return templatePojo;
    }

    public void setTemplatePojo(TemplatePojo templatePojo) {
        this.templatePojo = templatePojo;
    }

    public List<MemberPojo> getMemberPojoList() {
        return memberPojoList;
    }

    public void setMemberPojoList(List<MemberPojo> memberPojoList) {
        this.memberPojoList = memberPojoList;
    }
}
