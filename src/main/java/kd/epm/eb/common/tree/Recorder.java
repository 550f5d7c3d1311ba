package kd.epm.eb.common.tree;

/**
 * 可在 lambda 与方法间传递、修改的一个值
 */
public class Recorder<T> {

    private T record;

    public Recorder(T record) {
        this.record = record;
    }

    public T getRecord() {
        return record;
    }

    public void setRecord(T record) {
        this.record = record;
    }
}
