package kd.epm.eb.common.analysereport.pojo.condition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 判断条件：按顺序的条件行
 */
public class JudgeCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Condition> conditionList = new ArrayList<>(8);

    public void addCondition(Condition condition) {
        conditionList.add(condition);
    }

    public List<Condition> getConditionList() {
        return conditionList;
    }
}
