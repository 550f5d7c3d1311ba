package kd.epm.eb.business.quote;

import java.util.Collections;

import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * 引用检查的条件
 */
public class QuoteBuilder {

    private QuoteBuilder() {
    }

    /** 体系下维度（没有时为 0）中的一个对象 */
    public static CheckQuote build(Long modelId, Long dimensionId, Long id, MemberTypeEnum memberType) {
        return new CheckQuote(modelId, dimensionId, Collections.singleton(id), memberType);
    }
}
