package kd.epm.eb.common.pojo.MultiDim;

import java.io.Serializable;
import java.util.List;

/**
 * 多维度组合选择器返回的结果：维度编码，及每行各维度（顺序同维度编码）的取值
 */
public class MultiDimMembResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> dimNums;
    private List<List<MultiDimMemberVal>> memberRows;

    public List<String> getDimNums() {
        return dimNums;
    }

    public void setDimNums(List<String> dimNums) {
        this.dimNums = dimNums;
    }

    public List<List<MultiDimMemberVal>> getMemberRows() {
        return memberRows;
    }

    public void setMemberRows(List<List<MultiDimMemberVal>> memberRows) {
        this.memberRows = memberRows;
    }
}
