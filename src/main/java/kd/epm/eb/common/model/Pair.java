package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * 键值对。
 */
public class Pair<T0, T1> implements Serializable {

    private static final long serialVersionUID = 1L;

    private T0 key;
    private T1 value;

    public Pair() {
    }

    public Pair(T0 key, T1 value) {
        this.key = key;
        this.value = value;
    }

    public T0 getKey() {
        return key;
    }

    public void setKey(T0 key) {
        this.key = key;
    }

    public T1 getValue() {
        return value;
    }

    public void setValue(T1 value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> pair = (Pair<?, ?>) o;
        return Objects.equals(key, pair.key) && Objects.equals(value, pair.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }

    @Override
    public String toString() {
        return "(" + key + ", " + value + ")";
    }
}
