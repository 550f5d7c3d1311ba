package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 审批链：链头的单据编号，及各单据编号 -> 它汇入的上游单据编号
 */
public class CentralAppChain implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<String> headElements = new LinkedHashSet<>(4);
    private Map<String, Set<String>> elementRelation = new LinkedHashMap<>(16);


    public Set<String> getHeadElements() {
        return headElements;
    }

    public void setHeadElements(Set<String> headElements) {
        this.headElements = headElements;
    }

    public Map<String, Set<String>> getElementRelation() {
        return elementRelation;
    }

    public void setElementRelation(Map<String, Set<String>> elementRelation) {
        this.elementRelation = elementRelation;
    }

}
