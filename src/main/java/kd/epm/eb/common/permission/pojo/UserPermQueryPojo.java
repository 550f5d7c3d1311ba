package kd.epm.eb.common.permission.pojo;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * 用户权限查询的条件：体系、业务模型，被查询的用户（或用户组）及其所在的用户组，要查的维度（单个维度或维度组合，
 * 各为维度编码列表），权限项；成员编码的过滤（单维度按维度编码，维度组合按维度简码串），表单类型（manage 为管理权限）。
 */
public class UserPermQueryPojo {

    private final long modelId;
    private final long bizModelId;
    private final UserInfo user;
    private final List<List<String>> dimGroups;
    private final List<UserInfo> refUserGroups;
    private final List<DimMembPermType> permTypes;
    private Map<String, Set<String>> memberNumberMap;
    private Map<String, Set<String>> groupMemberNumberMap;
    private String formType;
    private boolean needBuildGroupColumn;
    private boolean needBuildDimension;
    private String modelName;
    private String bizModelName;

    public UserPermQueryPojo(long modelId, long bizModelId, UserInfo user, List<List<String>> dimGroups,
                             List<UserInfo> refUserGroups, List<DimMembPermType> permTypes) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.user = user;
        this.dimGroups = dimGroups;
        this.refUserGroups = refUserGroups;
        this.permTypes = permTypes;
    }

    public long getModelId() {
        return modelId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public UserInfo getUser() {
        return user;
    }

    public List<List<String>> getDimGroups() {
        return dimGroups;
    }

    public List<UserInfo> getRefUserGroups() {
        return refUserGroups;
    }

    public List<DimMembPermType> getPermTypes() {
        return permTypes;
    }

    public Map<String, Set<String>> getMemberNumberMap() {
        return memberNumberMap;
    }

    public void setMemberNumberMap(Map<String, Set<String>> memberNumberMap) {
        this.memberNumberMap = memberNumberMap;
    }

    public Map<String, Set<String>> getGroupMemberNumberMap() {
        return groupMemberNumberMap;
    }

    public void setGroupMemberNumberMap(Map<String, Set<String>> groupMemberNumberMap) {
        this.groupMemberNumberMap = groupMemberNumberMap;
    }

    public String getFormType() {
        return formType;
    }

    public void setFormType(String formType) {
        this.formType = formType;
    }

    public boolean isNeedBuildGroupColumn() {
        return needBuildGroupColumn;
    }

    public void setNeedBuildGroupColumn(boolean needBuildGroupColumn) {
        this.needBuildGroupColumn = needBuildGroupColumn;
    }

    public boolean isNeedBuildDimension() {
        return needBuildDimension;
    }

    public void setNeedBuildDimension(boolean needBuildDimension) {
        this.needBuildDimension = needBuildDimension;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getBizModelName() {
        return bizModelName;
    }

    public void setBizModelName(String bizModelName) {
        this.bizModelName = bizModelName;
    }
}
