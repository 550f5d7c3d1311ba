package kd.epm.eb.olap.impl.execute.face;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.impl.Evaluator;

/**
 * 规则公式的表达式节点
 */
public interface IExpress {

    /** 表达式文本 */
    String toMdx();

    /** 是否含有实数 */
    boolean checkRightHasNumber();

    /**
     * 按右式有数据的分区维度成员收窄范围；null 为不收窄（如含实数），空为没有数据
     */
    Map<String, Set<String>> analyzeRange(Map<String, Set<String>> range, Evaluator evaluator);

    /** 在单元格（维度编码 -> 成员编码）上的值；null 为没有数据 */
    BigDecimal evaluate(Map<String, String> cell, Evaluator evaluator);
}
