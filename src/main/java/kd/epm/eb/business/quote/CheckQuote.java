package kd.epm.eb.business.quote;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * 引用检查的对象：体系下某维度（0 表示不区分维度）中某类对象（成员、变量、维度组合、业务模型...）的 id 集合
 */
public class CheckQuote implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final Long dimensionId;
    private final Set<Long> ids;
    private final MemberTypeEnum memberType;

    public CheckQuote(Long modelId, Long dimensionId, Set<Long> ids, MemberTypeEnum memberType) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.ids = ids == null ? Collections.<Long>emptySet() : ids;
        this.memberType = memberType;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Set<Long> getIds() {
        return ids;
    }

    public MemberTypeEnum getMemberType() {
        return memberType;
    }
}
