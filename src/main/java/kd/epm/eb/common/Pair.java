package kd.epm.eb.common;

import java.io.Serializable;
import java.util.Objects;

public class Pair<T0, T1> implements Serializable {

    private static final long serialVersionUID = 1L;

    public T0 p1;
    public T1 p2;

    public Pair() {
    }

    public Pair(T0 p1, T1 p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(p1, other.p1) && Objects.equals(p2, other.p2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2);
    }

    @Override
    public String toString() {
        return "(" + p1 + ", " + p2 + ")";
    }
}
