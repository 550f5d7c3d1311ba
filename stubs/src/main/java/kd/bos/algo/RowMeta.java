// Stand-in for the Cosmic platform's kd.bos.algo.RowMeta: only what this product's plug-ins call.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) names[i] = fields[i].getName();
        return names;
    }

    /** Index of a field by name (case-insensitive); throws when absent. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** Index of a field by name (case-insensitive); -1 when absent, unless told to throw. */
    public int getFieldIndex(String name, boolean throwIfAbsent) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) return i;
        }
        if (throwIfAbsent) throw new IllegalArgumentException("Field " + name + " not found in " + this);
        return -1;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
