// Stand-in for the Cosmic platform's kd.bos.algo.Field: only what this product's plug-ins call.
package kd.bos.algo;

public class Field {
    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
