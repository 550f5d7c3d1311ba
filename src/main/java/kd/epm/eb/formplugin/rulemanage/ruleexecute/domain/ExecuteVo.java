package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 方案中的一条规则：规则、各维度的执行范围及各维度的明细成员数（笛卡尔积的因子）
 */
public class ExecuteVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private RuleDto ruleDto;
    private List<FormulaCondition> conditionList = new ArrayList<>(16);
    private Map<String, Integer> descarteMap = new HashMap<>(16);

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public void setRuleDto(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    @JsonIgnore
    public Long getRuleId() {
        return ruleDto.getId();
    }

    public Long ruleDataSetId() {
        return ruleDto.getDataSetId();
    }

    public List<FormulaCondition> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<FormulaCondition> conditionList) {
        this.conditionList = conditionList;
    }

    public Map<String, Integer> getDescarteMap() {
        return descarteMap;
    }

    public void setDescarteMap(Map<String, Integer> descarteMap) {
        this.descarteMap = descarteMap;
    }

    /** 各维度明细成员数之积 */
    public BigInteger calcDesCartes() {
        BigInteger descartes = BigInteger.ONE;
        for (Integer size : descarteMap.values()) {
            descartes = descartes.multiply(BigInteger.valueOf(size));
        }
        return descarteMap.isEmpty() ? BigInteger.ZERO : descartes;
    }
}
