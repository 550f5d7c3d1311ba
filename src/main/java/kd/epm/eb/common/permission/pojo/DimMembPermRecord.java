package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Map;

import kd.epm.eb.common.permission.enums.PermGroupEnum;

/**
 * 维度成员权限主记录：体系、业务模型下，用户（或用户组）在某个维度或维度组合（dimShortNums，形如 !E!A!）上的权限；
 * allDetailRecords 为行号 -> 该行各维度的明细。
 */
public class DimMembPermRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final Long modelId;
    private final String dimShortNums;
    private final long userId;
    private final Long bizModelId;
    private final PermGroupEnum permGroup;
    private final Long modifierId;
    private final Timestamp modifyTime;
    private Map<Integer, DimMembPermDetailRecord[]> allDetailRecords;

    public DimMembPermRecord(long id, Long modelId, String dimShortNums, long userId, Long bizModelId, PermGroupEnum permGroup,
                             Long modifierId, Timestamp modifyTime) {
        this.id = id;
        this.modelId = modelId;
        this.dimShortNums = dimShortNums;
        this.userId = userId;
        this.bizModelId = bizModelId;
        this.permGroup = permGroup;
        this.modifierId = modifierId;
        this.modifyTime = modifyTime;
    }

    public long getId() {
        return id;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getDimShortNums() {
        return dimShortNums;
    }

    public long getUserId() {
        return userId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public PermGroupEnum getPermGroup() {
        return permGroup;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public Timestamp getModifyTime() {
        return modifyTime;
    }

    public Map<Integer, DimMembPermDetailRecord[]> getAllDetailRecords() {
        return allDetailRecords;
    }

    public void setAllDetailRecords(Map<Integer, DimMembPermDetailRecord[]> allDetailRecords) {
        this.allDetailRecords = allDetailRecords;
    }
}
