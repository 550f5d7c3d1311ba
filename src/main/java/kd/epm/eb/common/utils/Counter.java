package kd.epm.eb.common.utils;

import java.io.Serializable;

/**
 * 计数器：在 lambda 中累加个数
 */
public class Counter implements Serializable {

    private static final long serialVersionUID = 1L;

    private int size;

    public void addOne() {
        size++;
    }

    public int getSize() {
        return size;
    }
}
