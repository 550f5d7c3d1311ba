package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 多维库单元格：维度编码到成员编码的组合及其值
 */
public class BGCell implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> memberMap;
    private Object value;

    public BGCell() {
        this.memberMap = new LinkedHashMap<>(16);
    }

    public BGCell(Map<String, String> memberMap, Object value) {
        this.memberMap = new LinkedHashMap<>(memberMap);
        this.value = value;
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public void setMemberMap(Map<String, String> memberMap) {
        this.memberMap = memberMap;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return memberMap + "=" + value;
    }
}
