package kd.epm.eb.common.pojo;

/**
 * 可在 lambda 中改写的布尔标记
 */
public class BooleanObj {

    private boolean value;

    public void mark(boolean value) {
        this.value = value;
    }

    public boolean marked() {
        return value;
    }
}
