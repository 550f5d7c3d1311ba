package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Member;

/**
 * 归口方案（eb_centralscheme）：业务模型、归口组织、状态，审批的组织与科目（成员及其范围）和审批人
 */
public class CentralScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private Long bizRangeId;
    private Long centralEntity;
    private Boolean status;
    /** 审批编制组织：成员的 longNumber 存放范围名称 */
    private final List<Member> entityMembers = new ArrayList<>(4);
    /** 审批科目：成员的 longNumber 存放范围名称 */
    private final List<Member> accountMembers = new ArrayList<>(4);
    private final Set<Long> approvers = new HashSet<>(4);
    /** 审批的组织、科目成员 id */
    private final Set<Long> entities = new HashSet<>(16);
    private final Set<Long> accounts = new HashSet<>(16);

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getBizRangeId() {
        return bizRangeId;
    }

    public void setBizRangeId(Long bizRangeId) {
        this.bizRangeId = bizRangeId;
    }

    public Long getCentralEntity() {
        return centralEntity;
    }

    public void setCentralEntity(Long centralEntity) {
        this.centralEntity = centralEntity;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public List<Member> getEntityMembers() {
        return entityMembers;
    }

    public List<Member> getAccountMembers() {
        return accountMembers;
    }

    public Set<Long> getApprovers() {
        return approvers;
    }

    public Set<Long> getEntities() {
        return entities;
    }

    public Set<Long> getAccounts() {
        return accounts;
    }
}
