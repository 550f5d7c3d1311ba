package kd.epm.eb.common.applybill;

import java.io.Serializable;

/**
 * 可在方法间传递的计数（如写 Excel 的当前行号）
 */
public class Count implements Serializable {

    private static final long serialVersionUID = 1L;

    private int count;

    public Count(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void addOne() {
        count++;
    }
}
