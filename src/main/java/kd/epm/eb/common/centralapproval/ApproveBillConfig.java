package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 分解单的审批配置（eb_centralappbill.approveconfig_tag 的 JSON）：一个申报模板由哪个审批类型、哪些归口方案审批，
 * 以及归口关系匹配到的维度成员
 */
public class ApproveBillConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long templateId;
    private String templateNumber;
    private Long centralOrg;
    private Set<Long> centralSchemaIds = new HashSet<>(4);
    private Long approveType;
    private String approveTypeNumber;
    private boolean splitCentral;
    private List<Map<String, Set<Long>>> matchMemberIds;

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public Long getCentralOrg() {
        return centralOrg;
    }

    public void setCentralOrg(Long centralOrg) {
        this.centralOrg = centralOrg;
    }

    public Set<Long> getCentralSchemaIds() {
        return centralSchemaIds;
    }

    public void setCentralSchemaIds(Set<Long> centralSchemaIds) {
        this.centralSchemaIds = centralSchemaIds;
    }

    public Long getApproveType() {
        return approveType;
    }

    public void setApproveType(Long approveType) {
        this.approveType = approveType;
    }

    public String getApproveTypeNumber() {
        return approveTypeNumber;
    }

    public void setApproveTypeNumber(String approveTypeNumber) {
        this.approveTypeNumber = approveTypeNumber;
    }

    public boolean isSplitCentral() {
        return splitCentral;
    }

    public void setSplitCentral(boolean splitCentral) {
        this.splitCentral = splitCentral;
    }

    public List<Map<String, Set<Long>>> getMatchMemberIds() {
        return matchMemberIds;
    }

    public void setMatchMemberIds(List<Map<String, Set<Long>>> matchMemberIds) {
        this.matchMemberIds = matchMemberIds;
    }
}
