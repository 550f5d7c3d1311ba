package kd.epm.eb.common.dao.memberQuote;

import java.util.Collections;
import java.util.Set;

import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * 引用关系（t_eb_memberquote）：资源（模板、维度组合...）引用的一组同类对象
 */
public class MemberQuoteDao {

    private final Long modelId;
    private final Long datasetId;
    private final Long dimensionId;
    private final Set<Long> memberIds;
    private final MemberTypeEnum memberType;
    private final MemberQuoteResourceEnum resourceType;
    private final Long resourceId;

    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Set<Long> memberIds, MemberTypeEnum memberType,
            MemberQuoteResourceEnum resourceType, Long resourceId) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.dimensionId = dimensionId;
        this.memberIds = memberIds;
        this.memberType = memberType;
        this.resourceType = resourceType;
        this.resourceId = resourceId;
    }

    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Long memberId, MemberTypeEnum memberType,
            MemberQuoteResourceEnum resourceType, Long resourceId) {
        this(modelId, datasetId, dimensionId, Collections.singleton(memberId), memberType, resourceType, resourceId);
    }

    /** 引用一个维度成员 */
    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Long memberId, MemberQuoteResourceEnum resourceType,
            Long resourceId) {
        this(modelId, datasetId, dimensionId, memberId, MemberTypeEnum.MEMBER, resourceType, resourceId);
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public MemberTypeEnum getMemberType() {
        return memberType;
    }

    public MemberQuoteResourceEnum getResourceType() {
        return resourceType;
    }

    public Long getResourceId() {
        return resourceId;
    }
}
