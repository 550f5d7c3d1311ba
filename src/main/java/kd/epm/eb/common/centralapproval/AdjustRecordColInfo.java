package kd.epm.eb.common.centralapproval;

import java.io.Serializable;

/**
 * 审批调整记录中调整的一列
 */
public class AdjustRecordColInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;

    public AdjustRecordColInfo(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
