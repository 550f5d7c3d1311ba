package kd.epm.eb.common.cache.impl;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

/**
 * 多维成员组合键（按维度顺序的成员编码），用作单元格坐标。
 */
public class MembersKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String[] keys;
    private final int hash;

    public MembersKey(String... keys) {
        this.keys = keys == null ? new String[0] : keys.clone();
        this.hash = Arrays.hashCode(this.keys);
    }

    public MembersKey(Collection<String> keys) {
        this(keys == null ? null : keys.toArray(new String[0]));
    }

    public String getKey(int index) {
        return keys[index];
    }

    public int size() {
        return keys.length;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof MembersKey)) {
            return false;
        }

        return Arrays.equals(keys, ((MembersKey) o).keys);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return String.join("|", keys);
    }
}
