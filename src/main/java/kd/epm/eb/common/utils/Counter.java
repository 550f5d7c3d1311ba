package kd.epm.eb.common.utils;

/**
 * 计数器：在 lambda 中累加个数
 */
public class Counter {

    private int size;

    public void addOne() {
        size++;
    }

    public int getSize() {
        return size;
    }
}
