package kd.epm.eb.common.analysereport.pojo;

import java.io.Serializable;

/**
 * 变量引入的计数：读到的变量数与引入成功数
 */
public class VarDataCount implements Serializable {

    private static final long serialVersionUID = 1L;

    private int allTotalCount;
    private int allSussCount;

    public void count(boolean success) {
        allTotalCount++;
        if (success) {
            allSussCount++;
        }
    }

    public int getAllTotalCount() {
        return allTotalCount;
    }

    public int getAllSussCount() {
        return allSussCount;
    }
}
