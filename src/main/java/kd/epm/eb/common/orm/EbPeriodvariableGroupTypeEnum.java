package kd.epm.eb.common.orm;

import java.util.Arrays;
import java.util.List;

/**
 * 期间变量的分组类型（t_eb_periodvariable.fgrouptype）：年度分组的变量按年取期间，不做期间偏移
 */
public enum EbPeriodvariableGroupTypeEnum {
    YEAR("1");

    private final List<String> valueStringList;

    EbPeriodvariableGroupTypeEnum(String... values) {
        this.valueStringList = Arrays.asList(values);
    }

    public List<String> getValueStringList() {
        return valueStringList;
    }
}
